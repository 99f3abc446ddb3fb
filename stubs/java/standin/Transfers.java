package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The file transfers of the stand-in Ebus server, as the client's FileTransfer describes them:
 * download open (7) and start (8), upload open (4) and its data chunks (5), cancel (6). The server
 * pushes the chunks of a download (REQU /5, in order) and a failure (REQU /9) when it cannot go on.
 * <p>
 * Downloads are served from {@code <data>/files/<path>} (no way out of that folder); a path with no
 * file there is asked of the {@link Maker}s (a package packed on request, a generated file). An
 * upload is written to {@code <data>/uploads/.<id>.part} and, once all its bytes have come, stored as
 * {@code <data>/uploads/<tag>}, the tag made a plain file name (characters other than letters,
 * digits, '.', '-' and '_' become '_', leading dots are dropped); an earlier file of that name is
 * replaced.
 */
final class Transfers {

    /** Data bytes a pushed chunk carries at most, as the client sends them. */
    static final int CHUNK_SIZE = 16000;

    private final EbusServer server;
    private final File files;
    private final File uploads;
    private final AtomicLong lastId = new AtomicLong();
    /** Download speed in bytes a second; 0 for as fast as the connection goes. */
    volatile long rate;
    /** Running transfers by id. */
    private final Map<String, Transfer> running = new ConcurrentHashMap<String, Transfer>();
    private final List<Maker> makers = new CopyOnWriteArrayList<Maker>();

    /** Makes the bytes of a download that has no file under files/. */
    interface Maker {
        /** The bytes served for that path (no leading '/'); null when this maker has none for it. */
        byte[] make(String path) throws IOException;
    }

    /** One running transfer of a session. */
    private static final class Transfer {
        final String id;
        final Session session;
        final boolean upload;
        /** The file sent (download) or the part file written (upload). */
        final File file;
        /** Download: the bytes sent instead of the file, when a maker made them. */
        byte[] made;
        final long size;
        /** Upload: where it is stored when complete. */
        File target;
        OutputStream out;
        long done;
        boolean started;
        volatile boolean stopped;

        Transfer(String id, Session session, boolean upload, File file, long size) {
            this.id = id;
            this.session = session;
            this.upload = upload;
            this.file = file;
            this.size = size;
        }
    }

    Transfers(EbusServer server, File data) {
        this.server = server;
        this.files = new File(data, "files");
        this.uploads = new File(data, "uploads");
    }

    /** Registers the handlers of this part with the server. */
    void install() {
        server.on(4, false, this::openUpload);
        server.on(5, false, this::chunk);
        server.on(6, false, this::cancel);
        server.on(7, false, this::openDownload);
        server.on(8, false, this::startDownload);
    }

    /** Adds a maker of downloads that have no file. */
    void add(Maker m) {
        makers.add(m);
    }

    /** Type 7: p: path under files/, l: locale -> i: id, l: size, p: path. */
    private Frame openDownload(Session s, Frame req, Params p) throws IOException {
        String path = p.text("p");
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        File f = new File(files, path);
        byte[] made = null;
        if (path.length() == 0 || !f.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator) || !f.isFile()) {
            for (int k = 0; k < makers.size() && made == null; k++) {
                made = makers.get(k).make(path);
            }
            if (made == null) {
                return req.reply(EbusServer.NOT_FOUND, null);
            }
        }
        Transfer t = new Transfer(Long.toString(lastId.incrementAndGet()), s, false, f, made != null ? made.length : f.length());
        t.made = made;
        if (t.size > 0) {
            // nothing is sent for an empty file: the client completes it by itself
            running.put(t.id, t);
        }
        server.log(s + ": download " + t.id + " of " + path + " (" + t.size + " bytes)");
        return req.reply(0, new Params().put("i", t.id).put("l", t.size).put("p", p.text("p")).toBytes());
    }

    /** Type 8: i: id; the chunks are pushed by a thread of their own, so that a cancel can come in. */
    private Frame startDownload(Session s, Frame req, Params p) {
        final Transfer t = running.get(p.text("i"));
        if (t == null || t.session != s || t.upload) {
            return req.reply(EbusServer.NOT_FOUND, null);
        }
        synchronized (t) {
            if (t.started) {
                return req.reply(EbusServer.BAD_REQUEST, null);
            }
            t.started = true;
        }
        EbusServer.daemon("standin-download-" + t.id, () -> send(t));
        return null;
    }

    /** Pushes the chunks of a download in order; a file that is gone or shorter ends it with REQU /9. */
    private void send(Transfer t) {
        byte[] buf = new byte[CHUNK_SIZE];
        long start = System.currentTimeMillis();
        try (InputStream in = t.made != null ? new ByteArrayInputStream(t.made) : new FileInputStream(t.file)) {
            while (!t.stopped && t.done < t.size) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, t.size - t.done));
                if (n <= 0) {
                    throw new IOException("file ended at " + t.done);
                }
                if (!push(t, 5, new Params().put("i", t.id).put("o", t.done).toBytes(buf, n))) {
                    return;
                }
                t.done += n;
                pace(start, t.done);
            }
            if (!t.stopped) {
                server.log(t.session + ": download " + t.id + " sent");
            }
        } catch (IOException e) {
            server.log(t.session + ": download " + t.id + " failed: " + e.getMessage());
            push(t, 9, new Params().put("i", t.id).toBytes());
        } finally {
            running.remove(t.id);
        }
    }

    /** Waits until sending that many bytes since the start keeps to the rate. */
    private void pace(long start, long sent) {
        long r = rate;
        long wait = r > 0 ? start + sent * 1000 / r - System.currentTimeMillis() : 0;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A push of a download; false when the connection is gone. */
    private boolean push(Transfer t, int number, byte[] body) {
        try {
            t.session.push(null, number, body);
            return true;
        } catch (IOException | RuntimeException e) {
            server.log(t.session + ": push of transfer " + t.id + " failed: " + e);
            return false;
        }
    }

    /** Type 4: p: tag, l: bytes to send [a:1 compress] -> i: id, l: bytes. */
    private Frame openUpload(Session s, Frame req, Params p) throws IOException {
        String name = p.text("p").replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
        long size = p.number("l", -1);
        if (name.length() == 0 || size < 0) {
            return req.reply(EbusServer.BAD_REQUEST, null);
        }
        uploads.mkdirs();
        String id = Long.toString(lastId.incrementAndGet());
        Transfer t = new Transfer(id, s, true, new File(uploads, "." + id + ".part"), size);
        t.target = new File(uploads, name);
        t.out = new FileOutputStream(t.file);
        running.put(id, t);
        // a:1 asks for the file to be compressed; this server keeps it as it comes
        server.log(s + ": upload " + id + " of " + size + " bytes as " + name + (p.text("a").equals("1") ? " (a:1)" : ""));
        if (size == 0) {
            complete(t);
        }
        return req.reply(0, new Params().put("i", id).put("l", size).toBytes());
    }

    /** Type 5: i: id, o: offset, a second NUL, the data; no reply. A chunk out of place ends the upload with REQU /9. */
    private Frame chunk(Session s, Frame req, Params p) throws IOException {
        Transfer t = running.get(p.text("i"));
        if (t == null || t.session != s || !t.upload) {
            server.log(s + ": chunk of no running upload (" + p.text("i") + ")");
            return null;
        }
        int start = dataStart(req.body);
        long length = req.body.length - start;
        if (start < 0 || p.number("o", -1) != t.done || t.done + length > t.size) {
            drop(t);
            server.log(s + ": upload " + t.id + " failed: chunk at " + p.text("o") + " after " + t.done + " bytes");
            push(t, 9, new Params().put("i", t.id).toBytes());
            return null;
        }
        t.out.write(req.body, start, (int) length);
        t.done += length;
        if (t.done == t.size) {
            complete(t);
        }
        return null;
    }

    /** Where the data of a chunk starts: behind the NUL that follows the NUL of the last field; -1 when none. */
    private static int dataStart(byte[] body) {
        for (int i = 1; i < body.length; i++) {
            if (body[i] == 0 && body[i - 1] == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    private void complete(Transfer t) throws IOException {
        running.remove(t.id);
        t.out.close();
        Files.move(t.file.toPath(), t.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server.log(t.session + ": upload " + t.id + " stored as " + t.target.getName());
    }

    /** Type 6: i: id; stops that download or drops that upload. */
    private Frame cancel(Session s, Frame req, Params p) {
        Transfer t = running.get(p.text("i"));
        if (t == null || t.session != s) {
            return req.reply(EbusServer.NOT_FOUND, null);
        }
        drop(t);
        server.log(s + ": transfer " + t.id + " cancelled");
        return req.reply(0, null);
    }

    /** Stops a transfer; an upload's part file is deleted. */
    private void drop(Transfer t) {
        t.stopped = true;
        running.remove(t.id);
        if (t.upload) {
            try {
                t.out.close();
            } catch (IOException e) {
                // deleted anyway
            }
            t.file.delete();
        }
    }

    /** The session has ended: its transfers are dropped. */
    void closed(Session s) {
        for (Transfer t : running.values()) {
            if (t.session == s) {
                drop(t);
            }
        }
    }
}
