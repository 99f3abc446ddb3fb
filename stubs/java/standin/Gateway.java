package standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The gateway of the stand-in Ebus server: what the client reaches at the gateway addresses of its
 * code (10.0.0.172 and 10.0.0.200, port 80), pointed at the server's gateway port (1180 by
 * default) by the client's setting ebus.gateway. That port takes both kinds of request the client
 * sends there:
 * <ul>
 * <li>{@code CONNECT host:port} (network types 2 and 3): answered 200 when the port is the
 * server's, after which the connection carries the Ebus stream as a direct one does;</li>
 * <li>{@code POST} (network types 4 and 5): X-SID names the client's {@link HttpSession}; the body
 * holds its frames, the response their replies and whatever else waited for it. With X-DID: id
 * (body ">") the response carries that download's data instead, until the client closes it. With
 * X-TID: id the body holds an upload's chunks (REQU /5 frames), each in an HTTP chunk that the
 * client frames itself; they are unframed here when its Transfer-Encoding header has not come
 * through (the HTTP stack may drop it and send a Content-Length). Its response carries no
 * frames.</li>
 * </ul>
 * Responses close the connection.
 */
final class Gateway {

    private static final int MAX_LINE = 8192;

    private final EbusServer server;
    private final Map<String, HttpSession> sessions = new HashMap<String, HttpSession>();

    Gateway(EbusServer server) {
        this.server = server;
    }

    /** Serves one connection to the gateway's port (see {@link EbusServer#startGateway}): a CONNECT tunnel or one POST. */
    void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String line = readLine(in);
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            String h = "";
            while (line != null && (h = readLine(in)) != null && h.length() > 0) {
                int c = h.indexOf(':');
                if (c > 0) {
                    headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
                }
            }
            if (line == null || h == null) {
                return;
            }
            String[] request = line.split(" ");
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            if (request.length == 3 && request[0].equals("CONNECT")) {
                tunnel(socket, out, request[1]);
            } else if (request.length == 3 && request[0].equals("POST")) {
                post(socket, out, in, headers);
            } else {
                respond(out, "405 Method Not Allowed", new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            server.log("gateway: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    /** CONNECT: the connection becomes an Ebus session of the server, as a direct one. */
    private void tunnel(Socket socket, OutputStream out, String target) throws IOException {
        if (!target.endsWith(":" + server.getPort())) {
            out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        server.log("port " + socket.getPort() + " connected through the gateway to " + target);
        server.serve(socket);
    }

    /** POST: the frames of one exchange, a download's data (X-DID) or an upload's chunks (X-TID). */
    private void post(Socket socket, OutputStream out, InputStream in, Map<String, String> headers) throws IOException {
        boolean chunked = "chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"));
        String length = headers.get("Content-Length");
        byte[] body = chunked ? dechunk(in) : read(in, length == null ? 0 : Integer.parseInt(length));
        String sid = headers.get("X-SID");
        if (sid == null) {
            respond(out, "400 Bad Request", new byte[0]);
            return;
        }
        HttpSession s = session(sid, socket);
        if (headers.get("X-DID") != null) {
            download(s, headers.get("X-DID"), out, in);
            return;
        }
        boolean upload = headers.get("X-TID") != null;
        if (upload && !chunked) {
            body = dechunk(new ByteArrayInputStream(body));
        }
        InputStream frames = new ByteArrayInputStream(body);
        Frame req;
        while ((req = Frame.read(frames)) != null) {
            Frame reply = server.process(s, req);
            if (reply != null) {
                s.send(reply);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (!upload) {
            // the client reads no frames from an upload's response: they wait for its next POST
            for (byte[] f : s.take()) {
                data.write(f);
            }
        }
        respond(out, "200 OK", data.toByteArray());
    }

    /**
     * X-DID: the response carries the download's pushes until the client closes it. This POST
     * starts the download, as REQU /8 does on a socket; one that cannot start gets REQU /9.
     */
    private void download(HttpSession s, String id, OutputStream out, InputStream in) throws IOException {
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        s.openDownload(id, out);
        try {
            Frame start = new Frame();
            start.request = true;
            start.number = 8;
            start.address = s.address;
            start.body = new Params().put("i", id).toBytes();
            if (server.process(s, start) != null) {
                s.push(null, 9, new Params().put("i", id).toBytes());
                return;
            }
            try {
                while (in.read() >= 0) {
                    // nothing more comes from the client
                }
            } catch (IOException e) {
                // closed
            }
        } finally {
            s.closeDownload(id, out);
        }
    }

    /** The session of that X-SID; a new one when it has none or its last one is over. */
    private synchronized HttpSession session(String sid, Socket socket) {
        HttpSession s = sessions.get(sid);
        if (s == null || s.isOver()) {
            s = new HttpSession(server, sid);
            s.remoteHost = socket.getInetAddress().getHostAddress();
            s.remotePort = socket.getPort();
            sessions.put(sid, s);
            server.opened(s);
        }
        return s;
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** A line ended by LF (a CR before it is dropped); null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return b.length() > 0 ? b.toString() : null;
            }
            if (b.length() >= MAX_LINE) {
                throw new IOException("line too long");
            }
            b.append((char) c);
        }
        int n = b.length();
        return n > 0 && b.charAt(n - 1) == '\r' ? b.substring(0, n - 1) : b.toString();
    }

    /** A body of that many bytes. */
    private static byte[] read(InputStream in, int length) throws IOException {
        if (length > Frame.MAX_REQUEST_BODY) {
            throw new IOException("body of " + length + " bytes");
        }
        byte[] body = new byte[length];
        for (int got = 0, n; got < body.length; got += n) {
            if ((n = in.read(body, got, body.length - got)) < 0) {
                throw new IOException("connection closed inside a body");
            }
        }
        return body;
    }

    /**
     * The data of a chunked body: size in hex (extensions after ';' ignored), CR LF, the data,
     * CR LF, up to a chunk of size 0 and its trailer. The stream may also end between two chunks,
     * as the client's own framing never sends the last chunk.
     */
    static byte[] dechunk(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String line;
        while ((line = readLine(in)) != null) {
            int semi = line.indexOf(';');
            int size = Integer.parseInt((semi >= 0 ? line.substring(0, semi) : line).trim(), 16);
            if (size == 0) {
                while ((line = readLine(in)) != null && line.length() > 0) {
                    // trailer
                }
                break;
            }
            if (data.size() + size > Frame.MAX_REQUEST_BODY) {
                throw new IOException("chunked body too long");
            }
            data.write(read(in, size));
            readLine(in);
        }
        return data.toByteArray();
    }
}
