/*
 * Each test starts a Gate thread on a loopback port that takes one connection, keeps the request
 * head and any Content-Length body, sends fixed bytes and closes. SocketStream tunnels through the
 * gate as a proxy, where the CONNECT reply decides whether connect succeeds. HttpStream posts a
 * frame with its set headers, or a chunked upload, and reports an error status through its return
 * value and getError. Both transports must use only the offset and length of the buffer they are
 * given. EbusChannel must still find a frame when junk comes ahead of it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules the gateway transports rest on, against a gateway that answers with set bytes: the
 * reply to the proxy's CONNECT (status line, headers up to the blank line, the stream after them),
 * the HTTP POST of a frame (headers, body, status) and of an upload's chunks, the part of a buffer
 * a transport sends and reads into, and a frame read behind a header that is no header.
 */
@RunWith(PhoneRunner.class)
public class GatewayRulesTest {

    /** A one-connection gateway: keeps the request (headers and a Content-Length body), answers the set bytes, closes. */
    private static final class Gate extends Thread {
        /**
         * Bound in the constructor, so a client can connect even before run reaches accept.
         */
        private final ServerSocket listener;
        private final String reply;
        /**
         * Written only by the gate thread; request() reads it after join.
         */
        private final ByteArrayOutputStream request = new ByteArrayOutputStream();

        Gate(String reply) throws IOException {
            // Port 0 picks a free port, which port() hands to the client; the backlog of 1 fits
            // the single connection.
            this.listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            this.reply = reply;
            // Daemon, so a gate that no client ever reaches does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        int port() {
            return listener.getLocalPort();
        }

        public void run() {
            try {
                Socket s = listener.accept();
                InputStream in = s.getInputStream();
                String head = "";
                // Reading one byte at a time stops exactly at the blank line, leaving the body
                // unread for the length loop.
                while (!head.endsWith("\r\n\r\n")) {
                    int c = in.read();
                    if (c < 0) {
                        break;
                    }
                    request.write(c);
                    head += (char) c;
                }
                int at = head.indexOf("Content-Length: ");
                // 16 is the length of "Content-Length: "; for "Content-Length: 4\r\n" the
                // substring is "4". Without the header no body is read.
                int length = at < 0 ? 0 : Integer.parseInt(head.substring(at + 16, head.indexOf('\r', at)));
                for (int i = 0; i < length; i++) {
                    request.write(in.read());
                }
                // ISO-8859-1 maps each char to one byte, so frame bytes placed in reply strings
                // reach the client unchanged.
                s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
                s.getOutputStream().flush();
                s.close();
                listener.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /** What came, once the exchange is over. */
        String request() throws Exception {
            // join waits up to five seconds for the gate to finish, so request holds the full
            // exchange.
            join(5000);
            return new String(request.toByteArray(), "ISO-8859-1");
        }
    }

    /** Connects through a gate that answers reply; true when the tunnel stands. */
    private static SocketStream tunnel(String reply, boolean[] connected) throws Exception {
        Gate gate = new Gate(reply);
        SocketStream socket = new SocketStream();
        // Proxy mode 2 sends a CONNECT to the gate; the target host and port below only travel
        // inside that request.
        assertTrue(socket.setProxy(2, "127.0.0.1", gate.port(), null, null));
        connected[0] = socket.connect("server.example", 1184);
        // The CONNECT must carry no headers after its request line.
        assertEquals("CONNECT server.example:1184 HTTP/1.1\r\n\r\n", gate.request());
        return socket;
    }

    @Test
    public void theConnectReplyMustBe200AndItsHeadersEndWithABlankLine() throws Exception {
        boolean[] connected = {false};
        SocketStream socket = tunnel("HTTP/1.0 200 Connection established\r\nProxy-agent: gate\r\n\r\nRESP", connected);
        assertTrue(connected[0]);
        byte[] after = new byte[4];
        // Bytes after the reply's blank line belong to the tunnel and must stay readable.
        assertEquals(4, socket.read(after, 0, 4));
        assertEquals("RESP", new String(after, "ISO-8859-1"));

        // A 407 status fails the connect, and getError ends with "/407".
        socket = tunnel("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n", connected);
        assertFalse(connected[0]);
        assertTrue(socket.getError().endsWith("/407"));
        assertFalse(socket.isConnected());

        // "20" is not status 200, so the tunnel is refused.
        tunnel("HTTP/1.1 20\r\n\r\n", connected);
        assertFalse(connected[0]);
        // Without the blank line the gate closes before the headers end, and the connect fails.
        tunnel("HTTP/1.1 200 OK\r\nVia: gate\r\n", connected);
        assertFalse(connected[0]);
    }

    @Test
    public void aFrameIsOnePostWithTheSessionHeadersAndAnUploadEndsWithItsLastChunk() throws Exception {
        Gate gate = new Gate("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        HttpStream http = new HttpStream();
        http.setHeader("X-SID", "alice@1");
        http.setHeader("X-Online-Host", "server.example:1185");
        assertTrue(http.connect("127.0.0.1", gate.port()));
        // The 500 reply turns the write into -5, and getError carries "/500".
        assertEquals(-5, http.write("REQU".getBytes(), 0, 4));
        assertTrue(http.getError().indexOf("/500") > 0);
        String request = gate.request();
        assertTrue(request.startsWith("POST / HTTP/1.1\r\n"));
        assertTrue(request.indexOf("\r\nX-SID: alice@1\r\n") > 0);
        assertTrue(request.indexOf("\r\nX-Online-Host: server.example:1185\r\n") > 0);
        assertTrue(request.endsWith("\r\n\r\nREQU"));

        gate = new Gate("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        HttpStream upload = new HttpStream();
        // copyHeadersTo carries X-SID and X-Online-Host over, so the upload belongs to the same
        // session.
        http.copyHeadersTo(upload);
        upload.setHeader("X-TID", "7");
        upload.useChunked = true;
        assertTrue(upload.connect("127.0.0.1", gate.port()));
        assertEquals(5, upload.write("first".getBytes(), 0, 5));
        // Chunk sizes are hex: 17 bytes go out as "11".
        assertEquals(17, upload.write("the second chunk.".getBytes(), 0, 17));
        // An empty writeAll sends the closing "0" chunk and the final blank line.
        assertEquals(0, upload.writeAll(new byte[0], 0));
        request = gate.request();
        assertTrue(request.indexOf("\r\nX-TID: 7\r\n") > 0);
        assertTrue(request.indexOf("\r\nX-SID: alice@1\r\n") > 0);
        assertTrue(request.endsWith("\r\n\r\n5\r\nfirst\r\n11\r\nthe second chunk.\r\n0\r\n\r\n"));
    }

    @Test
    public void aTransportSendsAndReadsThePartOfTheBufferItIsGiven() throws Exception {
        Gate gate = new Gate("HTTP/1.1 200 OK\r\nContent-Length: 4\r\nConnection: close\r\n\r\nRESP");
        HttpStream http = new HttpStream();
        assertTrue(http.connect("127.0.0.1", gate.port()));
        // Offset 2 and length 4 of "--REQU--" send just "REQU"; the reply fills bytes 2 to 5 of
        // the buffer.
        assertEquals(4, http.write("--REQU--".getBytes(), 2, 4));
        byte[] reply = "--------".getBytes();
        assertEquals(4, http.read(reply, 2, 4));
        assertEquals("--RESP--", new String(reply, "ISO-8859-1"));
        assertTrue(gate.request().endsWith("\r\n\r\nREQU"));

        gate = new Gate("RESP");
        SocketStream socket = new SocketStream();
        assertTrue(socket.connect("127.0.0.1", gate.port()));
        byte[] request = "--POST / HTTP/1.1\r\n\r\n--".getBytes();
        // Two bytes are skipped at each end, so only the request line and blank line are sent.
        assertEquals(request.length - 4, socket.write(request, 2, request.length - 4));
        assertEquals("POST / HTTP/1.1\r\n\r\n", gate.request());
        reply = "--------".getBytes();
        assertEquals(4, socket.read(reply, 2, 4));
        assertEquals("--RESP--", new String(reply, "ISO-8859-1"));
    }

    @Test
    public void aFrameBehindAHeaderThatIsNoHeaderIsStillRead() throws Exception {
        byte[] frame = new EbusChannel().encodeMessage(false, false, EbusAddress.parse("client"), null, 7, "hello".getBytes());
        boolean[] connected = {false};
        // "NO HEADER" and two zero bytes come before the frame, and receive must skip them within
        // its 3000 ms.
        SocketStream socket = tunnel("HTTP/1.1 200 OK\r\n\r\nNO HEADER\0\0" + new String(frame, "ISO-8859-1"), connected);
        assertTrue(connected[0]);
        EbusMessage m = new EbusChannel().receive(socket, new FrameSlot(), 3000);
        assertEquals("hello", new String(m.content, "ISO-8859-1"));
    }
}
