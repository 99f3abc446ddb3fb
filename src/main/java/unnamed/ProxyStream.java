/*
 * Connects a socket to a target either directly through the subclass's connectDirect, or by first
 * connecting to a configured proxy and asking it to tunnel with an HTTP CONNECT request. setProxy
 * must run before connect for the proxy path to be taken, and it accepts only types the subclass
 * lists in getSupportedTypes. The handshake reads the proxy's reply one byte at a time through the
 * subclass's read and stops at the empty line ending the reply headers. Any failure in the proxy
 * path resets the socket and leaves a message in data.
 */
package unnamed;

/**
 * A socket that connect connects either directly or through a proxy tunnel. Subclasses
 * supply the transport.
 */
public abstract class ProxyStream extends Transport {

	/*=====================================================================================*
	 * Proxy Stream variables
	 *=====================================================================================*/
	
	// 0 = direct connection, 2 = HTTP proxy
	public int proxyType = 0;
	
	/**
	 * Endpoint used by connectWithProxy in place of the target; the target itself is sent inside
	 * the CONNECT line.
	 */
	private String proxyHost = null;
	private int proxyPort = 0;
	
	/**
	 * Opens the subclass's socket to the given endpoint; it serves for the target itself or, when
	 * a proxy is set, for the proxy.
	 */
	abstract protected boolean connectDirect(String $host, int $port);
	
	/*=====================================================================================*
	 * Abstract functions
	 *=====================================================================================*/
	
	public abstract boolean flush();
	public abstract void setKeepAlive(boolean $active);
	public abstract void setNoDelay(boolean $enabled);
	
	abstract public int[] getSupportedTypes();
	
	/*=====================================================================================*
	 * ProxyStream functions
	 *=====================================================================================*/

	public ProxyStream() {
		super();
	}
	
	public final boolean connect(String $host, int $port) {
		super.connect($host, $port);
		if (0 == proxyType)
			return this.connectDirect($host, $port);
		else
			return this.connectWithProxy($host, $port);
	}
	
	/**
	 * A proxy stream is always a socket.
	 */
	public final boolean isSocket() {
		return true;
	}
	
	public final boolean usesProxy() {
		// True only once a non-zero proxy type has been set.
		if (proxyType != 0) return true;
		return false;
	}
	
	/**
	 * A null or empty supported list rejects every type, and on rejection the earlier proxy
	 * settings stay as they were.
	 */
	public final boolean setProxy(int $type, String $host, int $port,
			String $userName, String $password) {
		
		/* check proxy type */
		
		int[] supported = this.getSupportedTypes();
		if (supported != null && supported.length > 0) {
			boolean chk = false;
			for (int i = 0; i < supported.length; i++) {
				if ($type == supported[i]) {
					chk = true;
					break;
				}
			}
			if (!chk) return false;
		} else return false;
		
		/* reset proxy data */
		
		proxyType = $type;
		proxyHost = $host;
		proxyPort = $port;

		return true;
	}
	
	/*=====================================================================================*
	 * Common function for connect via Proxy
	 *=====================================================================================*/
	
	private String readLine(int $timeout) {
		// Returns the line without its CR LF, e.g. bytes O, K, 13, 10 give OK; each byte is held
		// back one step so the CR is never appended. Returns null if read yields nothing before CR
		// LF arrives.
		StringBuffer result = new StringBuffer();
		int prev = -1;
		byte[] cur = new byte[1];
		int ret = 0;
		while ((ret = (cur == null) 
				? 0 
				: this.read(cur, 0, cur.length)) > 0) {
			// line ends at CR LF
			if (13 == prev && 10 == cur[0]) {
				return result.toString();
			}
			if (prev >= 0)
				result.append((char)prev);
			prev = cur[0];
		}
		return null;
	}
	
	/**
	 * Only a successful connectDirect to the proxy leads to the handshake; if it fails, false is
	 * returned without calling reset.
	 */
	private boolean connectWithProxy(String $host, int $port) {
		boolean isRet = false;
		
		/* connect proxy  */
		
		if (!(isRet = connectDirect(proxyHost, proxyPort)))
			return false;
		
		/* connect to destination */
		
		try {
			// Only type 2 is handled; any other type fails, and reset then closes the socket
			// already opened to the proxy.
			switch (proxyType) {
				case 2: // HTTP proxy
					isRet = sendConnectRequest($host, $port);
					break;
				default:
					isRet = false;
					break;
			}
		} catch (Throwable th) {
			isRet = false;
		}
		
		if (!isRet)
			this.reset();
		return isRet;
	}
	
	private boolean sendConnectRequest(String $host, int $port) {
		
		/* send request */

		StringBuffer req = new StringBuffer();
		
		// For host h and port 443 the request is CONNECT h:443 HTTP/1.1 followed by an empty line.
		req.append("CONNECT ").append($host).append(":")
			.append($port).append(" HTTP/1.1\r\n");
		req.append("\r\n");

		byte[] b = req.toString().getBytes();
		
		int ret;
		// A short write means the proxy never got the full request, so the handshake is abandoned.
		if ((ret = this.writeAll(b, 15 * 1000)) < b.length) {
			data = "(Proxy.HTTP) send CONNECT packet fail";
			return false;
		}

		String line = this.readLine(30 * 1000);
		if (line == null 
				|| (!line.startsWith("HTTP/1.")) 
				|| line.length() < 12) {
			data = "(Proxy.HTTP) invalid CONNECT response/" + line;
			return false;
		}
		try {
			// For a status line such as HTTP/1.1 200 Connection established, characters 9 to 11
			// are the code 200; the length check above keeps this substring in range.
			if (200 != Integer.parseInt(line.substring(9, 12))) {
				data = "(Proxy.HTTP) unsupport CONNECT/"
					+ line.substring(9, 12);
				return false;
			}
		} catch (Throwable th) {
			data = "(Proxy.HTTP) exception/" + th.getMessage();
			return false;
		}

		// skip headers
		
		for (int i = 0; i < 30; i++) {
			// Each pass reads one header line; at most 30 are read, and the empty line that ends
			// the headers stops the loop early.
			line = this.readLine(15 * 1000);
			if (line == null) {
				data = "(Proxy.HTTP) read CONNECT response fail";
				return false;
			}
			if (0 == line.length()) {
				break;
			}
		}
		
		return true;
	}
	
}
