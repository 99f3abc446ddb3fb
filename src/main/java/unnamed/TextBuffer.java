/*
 * A ByteArrayOutputStream with text helpers: it writes strings as bytes, cuts leading bytes,
 * exposes its array and decodes the buffered bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class TextBuffer extends ByteArrayOutputStream {

    public final void writeString(String str) {
        byte[] b = str.getBytes();
        write(b, 0, b.length);
    }

    /**
     * An unsupported encoding falls back to the platform default.
     */
    public final void writeEncodedString(String str, String encoding) {
        try {
            byte[] b = str.getBytes(encoding);
            write(b);
        } catch (Throwable e) {
            writeString(str);
        }
    }

    public final synchronized void trimPrefix(int start, int length) {
        // 起始位置参数未使用，总是从开头截去 length 个字节
        if (count < 0 || length <= 0 || length > count) return;
        byte[] b = new byte[count - length];
        System.arraycopy(buf, length, b, 0, count - length);
        buf = b;
        count = b.length;
    }
    
    public final synchronized byte[] getBytes(boolean copy) {
        // False returns the live internal array, which may be longer than size().
        return copy ? super.toByteArray() : buf;
    }
    
    public final synchronized String decodeString(String encoding) {
        try {
            // Decodes only the first size() bytes; an unsupported encoding falls back to the
            // platform default.
            return new String(buf, 0, size(), encoding);
        } catch (Throwable e) {
        }
        return new String(buf, 0, size());
    }
}
