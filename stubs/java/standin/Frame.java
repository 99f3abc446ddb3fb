package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * One Ebus frame of the stand-in Ebus server, with its reader (plain, compressed, encrypted)
 * and its writer (plain).
 * <pre>
 * REQU /[context/]number EBUS[-ZE]/address\0   or   RESP code EBUS[-ZE]/address\0
 * l:bodyLength\0 [s:originalLength\0] m:checksum\0 q:sequence\0 \0
 * body (l bytes)
 * </pre>
 * The checksum is taken over the body after compression and zero padding, before encryption.
 */
final class Frame {

    /** The client drops a frame with a longer body, and its stream stays stuck on that header. */
    static final int MAX_REPLY_BODY = 16384;
    /** Largest request body this server reads. */
    static final int MAX_REQUEST_BODY = 1 << 20;
    private static final int MAX_HEADER = 4096;

    boolean request;
    String context;        // REQU: the part between the first and the last '/', or null
    int number = -1;       // REQU: request number
    int code = -1;         // RESP: return code
    boolean compressed;    // flag Z
    boolean encrypted;     // flag E
    String address = "";   // the text after "EBUS[-..]/"
    int sequence;          // q
    byte[] body = new byte[0];
    /** Set by {@link #read} when the frame arrived whole but its body could not be used. */
    String fault;

    /** A reply to this request: same address and sequence. */
    Frame reply(int returnCode, byte[] content) {
        Frame f = new Frame();
        f.request = false;
        f.code = returnCode;
        f.address = address;
        f.sequence = sequence;
        f.body = content == null ? new byte[0] : content;
        return f;
    }

    // ---------------------------------------------------------------- reading

    /**
     * Reads one frame. Returns null at the end of the stream before a frame starts. A header
     * that cannot be parsed throws, since the stream cannot be followed after it. A frame whose
     * body fails (checksum, cipher, compression) comes back with {@link #fault} set.
     */
    static Frame read(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int zeros = 0;
        while (zeros < 2) {
            int c = in.read();
            if (c < 0) {
                if (head.size() == 0) {
                    return null;
                }
                throw new IOException("connection closed inside a frame header");
            }
            head.write(c);
            zeros = (c == 0) ? zeros + 1 : 0;
            if (head.size() > MAX_HEADER) {
                throw new IOException("frame header too long");
            }
        }
        byte[] headerBytes = head.toByteArray();
        Frame f = parseHeader(new String(headerBytes, StandardCharsets.ISO_8859_1));
        int length = f.length;
        byte[] body = new byte[length];
        int got = 0;
        while (got < length) {
            int n = in.read(body, got, length - got);
            if (n < 0) {
                throw new IOException("connection closed inside a frame body");
            }
            got += n;
        }
        if (f.encrypted && length > 0) {
            if (length % 16 != 0) {
                f.fault = "encrypted body of " + length + " bytes";
                return f;
            }
            new Tea(headerBytes).decrypt(body);
        }
        if (!checksum(body).equals(f.checksum)) {
            f.fault = "checksum " + f.checksum + " does not match " + checksum(body);
            return f;
        }
        if (f.compressed && length > 0) {
            try {
                body = Lzw.decode(body);
            } catch (IOException e) {
                f.fault = e.getMessage();
                return f;
            }
        }
        if (f.original >= 0 && body.length > f.original) {
            // padding behind the data
            byte[] tmp = new byte[f.original];
            System.arraycopy(body, 0, tmp, 0, tmp.length);
            body = tmp;
        }
        f.body = body;
        return f;
    }

    // header values only needed while reading
    private int length = -1;
    private int original = -1;
    private String checksum;

    private static Frame parseHeader(String header) throws IOException {
        String[] parts = header.split("\0");
        String[] first = parts[0].split(" ");
        if (first.length != 3) {
            throw new IOException("bad first header line: " + parts[0]);
        }
        Frame f = new Frame();
        try {
            if (first[0].equals("REQU")) {
                f.request = true;
                int slash = first[1].lastIndexOf('/');
                if (!first[1].startsWith("/")) {
                    throw new IOException("bad request path: " + first[1]);
                }
                f.number = Integer.parseInt(first[1].substring(slash + 1));
                if (slash > 1) {
                    f.context = first[1].substring(1, slash);
                }
            } else if (first[0].equals("RESP")) {
                f.code = Integer.parseInt(first[1]);
            } else {
                throw new IOException("neither REQU nor RESP: " + parts[0]);
            }
            int slash = first[2].indexOf('/');
            if (!first[2].startsWith("EBUS") || slash < 0) {
                throw new IOException("bad protocol: " + first[2]);
            }
            String proto = first[2].substring(0, slash);
            if (proto.startsWith("EBUS-")) {
                f.compressed = proto.indexOf('Z') >= 0;
                f.encrypted = proto.indexOf('E', 5) >= 0;
            }
            f.address = first[2].substring(slash + 1);
            for (int i = 1; i < parts.length; i++) {
                int c = parts[i].indexOf(':');
                if (c <= 0) {
                    continue;
                }
                String key = parts[i].substring(0, c);
                String value = parts[i].substring(c + 1);
                if (key.equals("l")) {
                    f.length = Integer.parseInt(value);
                } else if (key.equals("s")) {
                    f.original = Integer.parseInt(value);
                } else if (key.equals("m")) {
                    f.checksum = value;
                } else if (key.equals("q")) {
                    f.sequence = Integer.parseInt(value);
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("bad number in header: " + header.replace('\0', ' '));
        }
        if (f.length < 0 || f.length > MAX_REQUEST_BODY || f.checksum == null || f.sequence < 0) {
            throw new IOException("bad header fields: " + header.replace('\0', ' '));
        }
        return f;
    }

    // ---------------------------------------------------------------- writing

    /**
     * Encodes the frame, plain (the flags are not written).
     *
     * @throws IllegalStateException when the body exceeds {@link #MAX_REPLY_BODY} or the address
     *         cannot stand in a header
     */
    byte[] encode() {
        if (body.length > MAX_REPLY_BODY) {
            throw new IllegalStateException("frame body of " + body.length + " bytes");
        }
        if (address.indexOf('/') >= 0 || address.indexOf(' ') >= 0 || address.indexOf('\0') >= 0) {
            throw new IllegalStateException("address cannot stand in a header: " + address);
        }
        StringBuilder h = new StringBuilder();
        if (request) {
            h.append("REQU /");
            if (context != null && context.length() > 0) {
                h.append(context).append('/');
            }
            h.append(number);
        } else {
            h.append("RESP ").append(code);
        }
        h.append(" EBUS/").append(address).append('\0');
        h.append("l:").append(body.length).append('\0');
        h.append("m:").append(checksum(body)).append('\0');
        h.append("q:").append(sequence).append('\0');
        h.append('\0');
        byte[] headerBytes = h.toString().getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[headerBytes.length + body.length];
        System.arraycopy(headerBytes, 0, frame, 0, headerBytes.length);
        System.arraycopy(body, 0, frame, headerBytes.length, body.length);
        return frame;
    }

    /** First header line, for the log. */
    String describe() {
        String flags = (compressed ? "Z" : "") + (encrypted ? "E" : "");
        String proto = flags.length() > 0 ? "EBUS-" + flags : "EBUS";
        if (request) {
            return "REQU /" + (context != null ? context + "/" : "") + number + " " + proto + " q:" + sequence;
        }
        return "RESP " + code + " " + proto + " q:" + sequence;
    }

    // ---------------------------------------------------------------- checksum

    /**
     * XOR of the signed bytes shifted by 0, 8, 16, 24, 0, ... bits into a 32-bit int,
     * sign-extended.
     */
    static long hash(byte[] data) {
        int x = 0;
        int shift = 0;
        for (byte b : data) {
            x ^= b << shift;
            shift = (shift + 8) % 32;
        }
        return x;
    }

    /** Upper-case hex of a value, a '-' in front when negative, left-padded with '0'. */
    static String hex(long value, int digits) {
        String s = Long.toString(value, 16).toUpperCase();
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < digits; i++) {
            b.append('0');
        }
        return b.append(s).toString();
    }

    /** The m: field of a body; the login p: field is the same over the UTF-8 password. */
    static String checksum(byte[] data) {
        return hex(hash(data), 8);
    }
}
