package standin;

/**
 * The frame cipher of the stand-in Ebus server: 16 cycles of TEA over 8-byte big-endian
 * blocks, keyed from the frame's own header as the client does it. The server only decrypts
 * (its replies are plain).
 */
final class Tea {

    private static final int DELTA = 0x9E3779B9;

    private final int[] rk = new int[32];

    /** Keys the cipher from the header bytes (from REQU/RESP through both final NULs). */
    Tea(byte[] header) {
        // key text = the header checksum as hex, left-padded with '0' to 16 characters
        String hex = Frame.hex(Frame.hash(header), 16);
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            k[i] = (hex.charAt(4 * i) & 0xff) << 24 | (hex.charAt(4 * i + 1) & 0xff) << 16
                    | (hex.charAt(4 * i + 2) & 0xff) << 8 | hex.charAt(4 * i + 3) & 0xff;
        }
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            rk[2 * i] = sum + k[sum & 3];
            sum += DELTA;
            rk[2 * i + 1] = sum + k[(sum >>> 11) & 3];
        }
    }

    /** Decrypts in place; the length must be a multiple of 16. */
    void decrypt(byte[] d) {
        for (int off = 0; off + 8 <= d.length; off += 8) {
            int l = get(d, off), r = get(d, off + 4);
            for (int i = 15; i >= 0; i--) {
                r -= ((l << 4 ^ l >>> 5) + l) ^ rk[2 * i + 1];
                l -= ((r << 4 ^ r >>> 5) + r) ^ rk[2 * i];
            }
            put(d, off, l);
            put(d, off + 4, r);
        }
    }

    private static int get(byte[] d, int off) {
        return d[off] << 24 | (d[off + 1] & 0xff) << 16 | (d[off + 2] & 0xff) << 8 | d[off + 3] & 0xff;
    }

    private static void put(byte[] d, int off, int v) {
        d[off] = (byte) (v >> 24);
        d[off + 1] = (byte) (v >> 16);
        d[off + 2] = (byte) (v >> 8);
        d[off + 3] = (byte) v;
    }
}
