/*
 * Holds one colour as four channel values and converts it to and from one hexadecimal string of
 * the packed 32-bit ARGB word.
 */
package unnamed;

public final class ArgbColor {



    private int alpha = 0x00;
    private int red = 0x00;
    private int green = 0x00;
    private int blue = 0x00;



    public ArgbColor(int a, int r, int g, int b) {
        alpha = a; red = r; green = g; blue = b;
    }

    public final String toString() {
        int argb = 0x00;
        argb += (byte)alpha << 24;
        argb += (red & 0xff) << 16;
        argb += (green & 0xff) << 8;
        argb += (blue & 0xff);
        // The hex is signed: alpha 255 with zero colour gives "-1000000", which parse reads back
        // to alpha 255.
        return Integer.toString(argb, 16);
    }

    public static ArgbColor parse(String s) {
        try { // be safe
            int argb = Integer.parseInt(s, 16);
            int a = argb >>> 24;
            int r = (argb >> 16) & 0xff;
            int g = (argb >> 8) & 0xff;
            int b = argb & 0xff;
            return new ArgbColor(a, r, g, b);
        } catch (Throwable ex) {
            return null;
        }
    }

}
