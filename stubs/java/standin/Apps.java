package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The commands of the script packages the stand-in Ebus server serves: a package's script sends
 * {@code command(cmdId, data)} as REQU /&lt;package id&gt;/&lt;cmdId&gt; with the data as body. For the
 * package "xfer" (the transfers package):
 * <pre>
 * 1  text    the body as UTF-8 text -&gt; up:(the text in upper case) words:(number of words)
 *            odd:(1 when its length is odd, else 0), a second NUL, then the text backwards
 *            as attach data
 * 2  push    "(type) (word) (word) ..." -&gt; n:(number of words); after the reply each word is
 *            pushed to the package: REQU /xfer/(type) with k:(1, 2, ...) NUL NUL (word)
 * </pre>
 * Its download {@code xfer/big.bin} (the Big and Window buttons: progress and cancel), when
 * {@code files/xfer/big.bin} is missing, is made of {@link #BIG} zero bytes.
 */
final class Apps {

    static final String XFER = "xfer";
    /** Size of the made xfer/big.bin. */
    static final int BIG = 120000;

    private final EbusServer server;

    Apps(EbusServer server) {
        this.server = server;
    }

    void install() {
        server.on(XFER, 1, this::text);
        server.on(XFER, 2, this::push);
    }

    /** The download maker of the package: xfer/big.bin; null for other paths. */
    byte[] made(String path) {
        return path.equals(XFER + "/big.bin") ? new byte[BIG] : null;
    }

    private static String text(Frame req) {
        return new String(req.body, StandardCharsets.UTF_8).trim();
    }

    /** The fields, then the attach data. */
    private static byte[] withAttach(Params p, String attach) {
        byte[] data = attach.getBytes(StandardCharsets.UTF_8);
        return p.toBytes(data, data.length);
    }

    private static String[] words(String text) {
        return text.length() == 0 ? new String[0] : text.split("\\s+");
    }

    private Frame text(Session s, Frame req, Params p) {
        String text = text(req);
        Params out = new Params().put("up", text.toUpperCase())
                .put("words", words(text).length)
                .put("odd", text.length() % 2);
        return req.reply(0, withAttach(out, new StringBuilder(text).reverse().toString()));
    }

    /** Replies first, then pushes, so that the client has the reply before the packets. */
    private Frame push(Session s, Frame req, Params p) throws IOException {
        String[] w = words(text(req));
        int type;
        try {
            type = Integer.parseInt(w.length > 0 ? w[0] : "");
        } catch (NumberFormatException e) {
            return req.reply(EbusServer.BAD_REQUEST, null);
        }
        s.send(req.reply(0, new Params().put("n", w.length - 1).toBytes()));
        for (int i = 1; i < w.length; i++) {
            s.push(req.context, type, withAttach(new Params().put("k", i), w[i]));
        }
        server.log(s + " <- REQU /" + req.context + "/2 -> RESP 0, " + (w.length - 1) + " packet(s) to /" + req.context + "/" + type);
        return null;
    }
}
