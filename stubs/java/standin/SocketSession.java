package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One TCP connection to the stand-in Ebus server, served by a thread of its own: reads
 * frames, has the server answer them, writes the replies.
 */
final class SocketSession extends Session implements Runnable {

    private final Socket socket;
    private final OutputStream out;

    SocketSession(EbusServer server, Socket socket) throws IOException {
        super(server);
        this.socket = socket;
        this.out = socket.getOutputStream();
        this.remoteHost = socket.getInetAddress().getHostAddress();
        this.remotePort = socket.getPort();
    }

    public void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Frame req;
            while ((req = Frame.read(in)) != null) {
                Frame reply = server.process(this, req);
                if (reply != null) {
                    send(reply);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!socket.isClosed()) {
                server.log(this + ": " + e.getMessage());
            }
        } finally {
            close();
            server.closed(this);
        }
    }

    void send(Frame f) throws IOException {
        byte[] data = f.encode();
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
