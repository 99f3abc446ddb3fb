package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Static helpers. Methods that share the buffer lock it for the whole build and copy it out with
 * toString before releasing it.
 */
public final class TextUtil {

    private static StringBuffer buffer = new StringBuffer();
    private static boolean audioEnabled = true;



    // xor-fold the leading 'length' bytes into a 32-bit hash
    public static long hashBytes(byte[] array, int start, int length) {
        long hash = 0;
        // A null array, a non-positive length or a length above the array size returns 0.
        if (null == array || length <= 0 || length > array.length) return hash;
        for (int i = 0, bitsToShift = 0; i < length; i++) {
            hash ^= (long)(array[i] << bitsToShift);
            bitsToShift += 8;
            // Shifts cycle 0, 8, 16, 24, so the fifth byte folds onto the first.
            if (bitsToShift >= 32) bitsToShift = 0;
        }
        return hash;
    }

    public static String hashToHex(byte[] array) {
        long hash = hashBytes(array, 0, array.length);
        // At least 8 uppercase hex digits.
        return longToHex(hash, 8);
    }

    /**
     * The encoding argument is always replaced by UTF-8. Spaces become '+', alphanumerics and - _
     * . * pass through, and everything else becomes %HH. Example: "a b/" gives "a+b%2F".
     */
    public static String urlEncode(String s, String encoding) {
        if (null == s) return s;
        encoding = "utf-8";
        try {
            byte[] b = s.getBytes(encoding);
            synchronized (buffer) {
                buffer.setLength(0);
                for (int i = 0; i < b.length; i++) {
                    // Java bytes are signed, so non-ASCII UTF-8 bytes are negative and reach the
                    // default case, which masks with 0xff.
                    if (b[i] > 127) { // encoded in %hh format
                        buffer.append('%').append(intToHex(b[i] & 0xff, 2));
                    } else { // within lower 127 ASCII, encode based on legal characters
                        if ((b[i] >= '0' && b[i] <= '9')
                         || (b[i] >= 'a' && b[i] <= 'z')
                         || (b[i] >= 'A' && b[i] <= 'Z')) { // alphanumeric
                            buffer.append((char)b[i]);
                        } else {
                            switch (b[i]) {
                                case ' ':
                                    buffer.append('+');
                                break;
                                case '-':
                                case '_':
                                case '.':
                                case '*':
                                    buffer.append((char)b[i]);
                                break;
                                default:
                                    buffer.append('%').append(intToHex(b[i] & 0xff, 2));
                                break;
                            }
                        }
                    }
                }
                return buffer.toString();
            } // sync
        } catch (Exception ex) {
            return s;
        }
    }

    /**
     * Text without '%' is returned unchanged, including any '+'. Consecutive %HH bytes are
     * collected and decoded together so multi-byte UTF-8 sequences stay whole.
     */
    public static String urlDecode(String s, String encoding) {
        if (null == s) return s;
        if (s.indexOf('%') < 0) return s;
        encoding = "utf-8";
        try {
            synchronized (buffer) {
                int l = s.length();
                // Each escape takes 3 characters, so length / 3 holds every byte of one run.
                byte[] b = new byte[l / 3];
                int bi = 0;
                int i = 0;
                int c = 0;
                buffer.setLength(0);
                while (i < l) {
                    switch (c = s.charAt(i)) {
                        case '%': {
                            // A '%' without two following characters makes the whole result null.
                            if (i + 2 < l) { // check boundary
                                b[bi++] = (byte)(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                                i += 2;
                            } else return null;
                        }
                        break;
                        default: {
                            if (bi > 0) {
                                String encodedString = new String(b, 0, bi, encoding);
                                buffer.append(encodedString);
                                bi = 0;
                            }
                            if ('+' == c) c = ' ';
                            buffer.append((char)c); // just append it, whatever is in it
                        }
                        break;
                    }
                    i++;
                }
                if (bi > 0) { // append any outstanding buffers of characters
                    String encodedString = new String(b, 0, bi, encoding);
                    buffer.append(encodedString);
                }
                return buffer.toString();
            } // sync
        } catch (Exception ex) {
            // Bad hex after '%' throws here, so the input is returned unchanged.
            return s;
        }
    }

    /**
     * Keeps the first half and appends "..": "abcde" gives "ab..".
     */
    public static String abbreviate(String s) {
        if (null == s || s.length() <= 1) return s;
        StringBuffer sb = new StringBuffer();
        String head = s.substring(0, s.length() / 2);
        sb.append(head).append("..");
        return sb.toString();
    }

    public static void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public static void playResource(String filename, String mimeType) {
        try {
            InputStream is = openResource(filename);
            playStream(is, mimeType);
        } catch (Throwable ex) {
            // no logging, just ignore
        }
    }

    /**
     * Synchronized, so players are created one at a time. The MIME type defaults to WAV, and
     * failures are ignored. A player is closed once it has played to its end; the stream is
     * closed when it is not played.
     */
    public static synchronized void playStream(InputStream is, String mimeType) {
        if (null == is) return; // just ignore if "null"
        if (!audioEnabled) { // or if "silent" is desired, closing the stream
            try { is.close(); } catch (Throwable ex) { }
            return;
        }
        if (null == mimeType || mimeType.length() <= 0) mimeType = "audio/x-wav";
        Player p = null;
        try {
            p = Manager.createPlayer(is, mimeType);
            p.addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player player, String event, Object eventData) {
                    if (END_OF_MEDIA.equals(event)) player.close();
                }
            });
            p.start();
        } catch (Throwable ex) {
            // no logging, just ignore
            try {
                if (null != p) p.close();
                is.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void playWithVibration(String soundFileName, String mimeType, long vibrationMills) {
        if (null != soundFileName && soundFileName.length() > 0) {
            playResource(soundFileName, mimeType);
        }
        if (vibrationMills > 0) {
            MainCanvas.getInstance().vibrate((int)vibrationMills);
        }
    }

    // remove instances of the character from the input string
    public static String removeChar(String s, int ch) {
        if (null == s) return s;
        // Each pass removes the first remaining instance until none are left.
        for (int i = 0; (i = s.indexOf(ch)) >= 0;  ) {
            StringBuffer sb = new StringBuffer();
            sb.append(s.substring(0, i)).append(s.substring(i + 1));
            s = sb.toString();
        }
        return s;
    }

    // helper: return abbreviated string representation of a number of bytes (in K, M, G, B)
    public static String formatBytes(long bytes) {
        // Example: 1536 gives 1.50K; values below 1024 print as whole bytes.
        final double oneK = 1024, oneM = 1024 * oneK, oneG = 1024 * oneM;
        if (bytes >= oneG) {
            return formatDecimal(bytes / oneG, 2) + "G";
        } else if (bytes >= oneM) {
            return formatDecimal(bytes / oneM, 2) + "M";
        } else if (bytes >= oneK) {
            return formatDecimal(bytes / oneK, 2) + "K";
        } else {
            return Long.toString(bytes) + "B";
        }
    }

    // fill b[start] up to, not including, b[end] with content
    public static void clearBytes(byte[] b, int start, int end, byte content) {
        for (int i = start; i < end; i++) b[i] = content;
    }

    // split the string by the delimiter
    public static String[] splitByChar(String s, char delimiter) {
        return splitString(s, String.valueOf(delimiter));
    }

    // split the string by the delimiter
    public static String[] splitString(String s, String delimiter) {
        if (null == s || null == delimiter || delimiter.length() <= 0) return null;
        String[] tokens = null;
        int numberOfTokens = 0;
        int i = 0;
        int index;
        int l = delimiter.length();
        // First pass only counts delimiters to size the array.
        while ( (index = s.indexOf(delimiter, i)) >= 0) { numberOfTokens++; i = index + l; } // first pass
        String last = s.substring(i);
        if (null != last && last.length() > 0) {
            tokens = new String[numberOfTokens + 1];
            tokens[tokens.length - 1] = last;
        } else {
            if (numberOfTokens > 0) tokens = new String[numberOfTokens];
            else return null;
        }
        int n = 0;
        for (int j = 0, k = 0; (k = s.indexOf(delimiter, k)) >= 0;  ) { // second pass
            String t = s.substring(j, k);
            tokens[n++] = t;
            j = k + l; k += l;
        }
        return tokens;
    }

    // replace all occurrences of the token with another token
    public static String replaceAll(String s, String oldToken, String newToken) {
        if (null == s || null == oldToken || null == newToken) return s;
        if (oldToken.equals(newToken)) return s;
        synchronized (buffer) {
            int i = 0;
            int from = 0;
            buffer.setLength(0);
            while ( (i = s.indexOf(oldToken, from)) >= 0) {
                buffer.setLength(0);
                buffer.append(s.substring(0, i)).append(newToken).append(s.substring(i + oldToken.length()));
                s = buffer.toString();
                // The search resumes after the inserted token, so a newToken that contains
                // oldToken is not replaced again.
                from = i + newToken.length();
            }
            return s;
        } // sync
    }

    // helper: insert '0' before the string until it is 'digits' characters long (private)
    private static String padLeft(String s, int digits) {
        if (null == s) return s;
        if (s.length() >= digits) return s;
        synchronized (buffer) {
            buffer.setLength(0);
            int l = s.length();
            for (; l < digits; l++) buffer.append("0");
            buffer.append(s);
            return buffer.toString();
        } // sync
    }

    // helper: insert '0' before the number so the string has a length of at least 'digits'
    public static String padNumber(int number, int digits) {
        String s = Integer.toString(number);
        return padLeft(s, digits);
    }

    // helper: insert '0' before the hex number so the string has a length of at least 'digits'
    public static String intToHex(int integer, int digits) {
        String hex = Integer.toString(integer, 16);
        return padLeft(hex.toUpperCase(), digits);
    }

    // helper: insert '0' before the hex number so the string has a length of at least 'digits'
    public static String longToHex(long integer, int digits) {
        String hex = Long.toString(integer, 16);
        return padLeft(hex.toUpperCase(), digits);
    }

    // helper: convert the input number to string with two digits after decimal point
    public static String formatDecimal(double decimal, int digits) {
        // Truncates to two decimals rather than rounding: 1.999 gives "1.99", and 0.05 gives
        // "0.05".
        // A hair is added so that whole hundredths stay whole (0.29 * 100 is 28.999...).
        int hundredths = (int)(decimal * 100 + 1e-6);
        String number = Integer.toString(hundredths);
        int numberOfDigits = number.length();
        if (numberOfDigits <= 2) {
            if (2 == numberOfDigits) {
                return new StringBuffer().append("0.").append(number).toString();
            } else {
                return new StringBuffer().append("0.0").append(number).toString();
            }
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(number.substring(0, numberOfDigits - 2)).append(".").append(number.substring(numberOfDigits - 2));
            return sb.toString();
        }
    }

    // helper: convert the number to string with "," between every three digits
    public static String formatThousands(long l) {
        // The leading group takes length % 3 digits. Example: 1234567 gives "1,234,567".
        String s = Long.toString(l); int i = 0;
        if (s.length() <= 3) return s;
        synchronized (buffer) {
            buffer.setLength(0);
            while ( (i = s.length()) > 0) {
                int j = i % 3;
                if (0 == j) {
                    buffer.append(s.substring(0, 3));
                    if (i <= 3) break; else s = s.substring(3);
                } else {
                    buffer.append(s.substring(0, j)); s = s.substring(j);
                }
                buffer.append(",");
            }
            return buffer.toString();
        } // sync
    }

    // read the whole content of an InputStream into a ByteArrayOutputStream
    public static ByteArrayOutputStream readAll(InputStream is, boolean failIfExceededLimit) throws IOException {
        // Reads one byte at a time; the stream is closed even if a read throws.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int i = 0;
            while ( (i = is.read()) >= 0) baos.write(i);
        } finally { is.close(); }
        return baos;
    }

    // return locale of the device
    public static String getLocale() {
        // Null when the device does not define the property.
        return System.getProperty("microedition.locale");
    }

    // return encoding of the device
    public static String getEncoding() {
        return System.getProperty("microedition.encoding");
    }

    // return platform of the device
    public static String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    public static InputStream openResource(String resourceName) {
        // Names are resolved against the class of System.out; a name without a leading '/' is
        // relative to that class's package.
        return System.out.getClass().getResourceAsStream(resourceName);
    }

}
