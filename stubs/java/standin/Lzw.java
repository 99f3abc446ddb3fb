package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The frame compression (flag Z) of the stand-in Ebus server: LZW with codes of 9 to 12 bits
 * written most significant bit first. 256 starts or clears the dictionary, 257 ends the data,
 * the first free code is 258. The encoder writes exactly what the client's encoder writes.
 */
final class Lzw {

    private static final int CLEAR = 256;
    private static final int END = 257;
    private static final int FIRST = 258;

    private Lzw() {
    }

    /** Compresses a non-empty byte array. */
    static byte[] encode(byte[] in) {
        Bits out = new Bits(null);
        Map<Integer, Integer> dict = new HashMap<Integer, Integer>();
        int bits = 9;
        int next = FIRST;
        out.write(CLEAR, bits);
        int cur = -1;   // code of the current string, -1 while it is empty
        for (byte value : in) {
            int b = value & 0xff;
            if (cur < 0) {
                cur = b;
                continue;
            }
            Integer code = dict.get((cur << 8) | b);
            if (code != null) {
                cur = code;
                continue;
            }
            out.write(cur, bits);
            dict.put((cur << 8) | b, next++);
            cur = b;
            if (next == 512 || next == 1024 || next == 2048) {
                bits++;
            } else if (next == 4096) {
                // dictionary full: start over
                out.write(CLEAR, bits);
                dict.clear();
                bits = 9;
                next = FIRST;
            }
        }
        if (cur >= 0) {
            out.write(cur, bits);
        }
        out.write(END, bits);
        return out.toByteArray();
    }

    /** Decompresses what {@link #encode} (or the client) wrote. */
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

    /** Bit stream, most significant bit first: a writer when built on null, else a reader. */
    private static final class Bits {
        private byte[] data;
        private int pos;   // bit position

        Bits(byte[] data) {
            this.data = data == null ? new byte[64] : data;
        }

        void write(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                if (pos / 8 >= data.length) {
                    byte[] tmp = new byte[data.length * 2];
                    System.arraycopy(data, 0, tmp, 0, data.length);
                    data = tmp;
                }
                if (((value >> i) & 1) != 0) {
                    data[pos / 8] |= 0x80 >> (pos % 8);
                }
                pos++;
            }
        }

        byte[] toByteArray() {
            byte[] r = new byte[(pos + 7) / 8];
            System.arraycopy(data, 0, r, 0, r.length);
            return r;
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
