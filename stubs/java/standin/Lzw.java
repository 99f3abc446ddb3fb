package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The frame compression (flag Z) of the stand-in Ebus server, for the requests the client
 * compresses: LZW with codes of 9 to 12 bits written most significant bit first. 256 starts or
 * clears the dictionary, 257 ends the data, the first free code is 258.
 */
final class Lzw {

    private static final int CLEAR = 256;
    private static final int END = 257;
    private static final int FIRST = 258;

    private Lzw() {
    }

    /** Decompresses what the client wrote. */
    static byte[] decode(byte[] in) throws IOException {
        Bits src = new Bits(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 3);
        byte[][] dict = new byte[4096][];
        int next = FIRST;
        byte[] prev = null;
        for (;;) {
            // the decoder adds each code one step after the encoder, so it widens one code early
            int bits = Math.min(12, 32 - Integer.numberOfLeadingZeros(next + 1));
            int narrow = Math.min(12, 32 - Integer.numberOfLeadingZeros(next));
            if (bits > narrow && src.left() >= narrow && src.left() - narrow < 8
                    && src.peek(narrow) == END) {
                // the encoder wrote its last code and the end mark at the narrower width
                break;
            }
            if (src.left() < bits) {
                throw new IOException("LZW data ends without an end code");
            }
            int code = src.read(bits);
            if (code == CLEAR) {
                next = FIRST;
                prev = null;
                continue;
            }
            if (code == END) {
                break;
            }
            byte[] entry;
            if (code < 256) {
                entry = new byte[] { (byte) code };
            } else if (code < next && dict[code] != null) {
                entry = dict[code];
            } else if (code == next && prev != null) {
                entry = concat(prev, prev[0]);
            } else {
                throw new IOException("bad LZW code " + code);
            }
            out.write(entry, 0, entry.length);
            if (prev != null && next < 4096) {
                dict[next++] = concat(prev, entry[0]);
            }
            prev = entry;
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte b) {
        byte[] r = new byte[a.length + 1];
        System.arraycopy(a, 0, r, 0, a.length);
        r[a.length] = b;
        return r;
    }

    /** Reads a bit stream, most significant bit first. */
    private static final class Bits {
        private final byte[] data;
        private int pos;   // bit position

        Bits(byte[] data) {
            this.data = data;
        }

        int left() {
            return data.length * 8 - pos;
        }

        int peek(int count) {
            int v = 0;
            for (int i = 0; i < count; i++) {
                int p = pos + i;
                v = (v << 1) | ((data[p / 8] >> (7 - p % 8)) & 1);
            }
            return v;
        }

        int read(int count) {
            int v = peek(count);
            pos += count;
            return v;
        }
    }
}
