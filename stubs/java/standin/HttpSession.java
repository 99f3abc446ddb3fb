package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A client of the stand-in Ebus server that comes through the gateway's HTTP POSTs (network
 * types 4 and 5), known by its X-SID. The frames for it wait here until its next POST carries
 * them back in the response; the data of a download (its pushes REQU /5 and /9) goes instead into
 * the response of that download's own POST (X-DID), while that is open.
 */
final class HttpSession extends Session {

    final String sid;
    private volatile boolean closed;
    /** Encoded frames waiting for the client's next POST. */
    private final List<byte[]> queue = new ArrayList<byte[]>();
    /** Open download responses by transfer id. */
    private final Map<String, OutputStream> downloads = new ConcurrentHashMap<String, OutputStream>();

    HttpSession(EbusServer server, String sid) {
        super(server);
        this.sid = sid;
    }

    void send(Frame f) throws IOException {
        OutputStream out = f.request && f.context == null ? downloads.get(Params.parse(f.body).text("i")) : null;
        byte[] data = f.encode();
        if (out == null) {
            synchronized (queue) {
                queue.add(data);
            }
            return;
        }
        synchronized (out) {
            out.write(data);
            out.flush();
        }
        if (f.number == 9) {
            // the server has given up that download: its response ends
            out.close();
        }
    }

    /** The frames waiting for the client, taken out of the queue. */
    List<byte[]> take() {
        synchronized (queue) {
            List<byte[]> all = new ArrayList<byte[]>(queue);
            queue.clear();
            return all;
        }
    }

    /** The response of a download's own POST: its pushes go there until it ends. */
    void openDownload(String id, OutputStream out) {
        downloads.put(id, out);
    }

    void closeDownload(String id, OutputStream out) {
        downloads.remove(id, out);
    }

    /**
     * Ends the session; the frames still waiting (such as the push that tells of a kick-out) go
     * with the client's next POST, and then a new session takes its X-SID.
     */
    void close() {
        closed = true;
        for (OutputStream out : downloads.values()) {
            try {
                out.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
        server.closed(this);
    }

    /** Closed, with nothing left for the client. */
    boolean isOver() {
        synchronized (queue) {
            return closed && queue.isEmpty();
        }
    }

    public String toString() {
        return "http " + sid + (user != null ? " (" + user + ")" : "");
    }
}
