/*
 * Sends a request body as an HTTP POST over an HttpConnection that is opened lazily. connect only
 * records host and port; the first write opens the connection, sets the method, the stored headers
 * and either chunked transfer or a Content-Length, then opens the output stream. The response code
 * is read once the body is complete, and a 200 opens the input stream that read then drains. Every
 * failure inside write calls reset, so the next write starts a new connection.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends data passed to write as the body of an HTTP POST to the host and port set by connect.
 * A failure leaves its message in data and returns a negative code.
 */
public final class HttpStream extends Transport {

	/*=====================================================================================*
	 * Stream parameters
	 *=====================================================================================*/

	public boolean useChunked = false;
	
	/*=====================================================================================*
	 * Stream variables
	 *=====================================================================================*/
	
	private Hashtable headers = new Hashtable();
	
	/**
	 * input is opened only after a 200 response, while output exists from the first write's header
	 * step until reset.
	 */
	private InputStream input = null;
	private OutputStream output = null;
	private HttpConnection connection = null;
	
	/**
	 * No network activity happens here; the connection is opened by the next write, which is why
	 * this returns true.
	 */
	public final boolean connect(String $host, int $port) {
		super.connect($host, $port);
		return true;
	}
	
	/**
	 * Connector.open is asked for a read-write connection with timeout exceptions enabled; any
	 * throwable becomes a message in data and a false result.
	 */
	private boolean openConnection() {
		try {
			String url = "http://" + this.getHost() + ":" + this.getPort();
			connection = (HttpConnection)Connector.open(url,
				Connector.READ_WRITE, true);
		} catch (Throwable th) {
			data = "Connect fail: " + th.getMessage();
			return false;
		}
		if (connection != null) return true;
		return false;
	}
	
	public final boolean isSocket() {
		return false;
	}

	public final boolean usesProxy() {
		return false;
	}

	public final boolean isConnected() {
		// write opens a connection when this is false.
		if (null != connection) return true;
		return false;
	}
	
	public final void setHeader(String $name, String $value) {
		headers.put($name, $value);
	}
	
	public final void copyHeadersTo(HttpStream $dest) {
		if ($dest == null) return;
		for (Enumeration e = headers.keys(); e.hasMoreElements();) {
			String name = (String)e.nextElement();
			if (name == null) continue;
			$dest.headers.put(name, this.headers.get(name));
		}
	}
	
	/**
	 * Returns 0 until the response has been accepted, because input is opened only after a 200; -1
	 * means no connection and -9 a read error.
	 */
	public final int read(byte[] $buf, int $offset, int $len) {
		if (!this.isConnected()) return -1;
		try {
			if (input == null) return 0;
			int n = input.read($buf, $offset, $len);
			return n;
		} catch (Throwable th) {
			data = "Read fail: " + th.getMessage();
			return -9;
		}
	}
	
	/**
	 * Error codes: -1 when the connection cannot be opened, -3 when setting headers or opening
	 * output fails, -4 with no output stream, -5 for a status other than 200, -7 for an exception
	 * while sending.
	 */
	public final int write(byte[] $buf, int $offset, int $len) {
		if (!this.isConnected()) {
			if (!openConnection()) return -1;
			try {
				connection.setRequestMethod(HttpConnection.POST);
				// Headers are copied onto the connection only here, on the first write after a
				// reset, so headers set later apply to the next connection.
				for (Enumeration e = headers.keys(); e.hasMoreElements();) {
					String name = (String)e.nextElement();
					if (name == null) continue;
					connection.setRequestProperty(name, (String)headers.get(name));
				}
				// Content-Length comes from this first call's $len, and without chunking the
				// response is read at the end of this same call, so the declared body is exactly
				// the bytes passed here.
				if (useChunked)
					connection.setRequestProperty("Transfer-Encoding", "chunked");
				else
					connection.setRequestProperty("Content-Length", Integer.toString($len));
				
				connection.setRequestProperty("Connection", "close");
				
				output = connection.openOutputStream();
			} catch (Throwable th) {
				this.reset();
				data = "Write header fail: " + th.getMessage();
				return -3;
			}
		}
		try {
			if (null == output) {
				this.reset();
				data = "Write data fail, not connected.";
				return -4;
			}
			
			// Chunk framing: for $len 300 the size line is 12c followed by CR LF, then the 300
			// bytes, then CR LF; a $len of 0 writes the final 0 chunk and triggers the response
			// read below.
			if (useChunked)
				output.write((Integer.toString($len, 16) + "\r\n").getBytes());
			
			output.write($buf, $offset, $len);
			
			if (useChunked)
				output.write("\r\n".getBytes());
			if (!useChunked || 0 == $len) {
				// read response code (a chunked body ends with its empty last chunk)
				int code = connection.getResponseCode();
				if (HttpConnection.HTTP_OK == code) {
					input = connection.openInputStream();
				}  else {
					data = "Write stream response code error/" + code
						+ ":" + connection.getResponseMessage();
					this.reset();
					return -5;
				}
			}
			
			// On success the caller gets back the full $len, since OutputStream.write sends all
			// requested bytes or throws.
			return $len;
		} catch (Throwable th) {
			this.reset();
			data = "Write data fail: " + th.getMessage();
			return -7;
		}
	}
	
	/**
	 * Each resource is nulled even if close throws, so the next write reconnects from
	 * scratch.
	 */
	public final void reset() {
		if (input != null)
			try {
				input.close();
			} catch (Throwable th) {
			} finally {
				input = null;
			}
		if (output != null)
			try {
				output.close();
			} catch (Throwable th) {
			} finally {
				output = null;
			}
		if (connection != null)
			try {
				connection.close();
			} catch (Throwable th) {
			} finally {
				connection = null;
			}
	}
}
