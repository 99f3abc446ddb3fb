/*
 * Growable byte buffer: append and appendBytes grow the backing array until the new bytes fit,
 * length counts the bytes written so far, and toByteArray returns exactly those bytes in a new
 * array.
 */
package unnamed;

public final class ByteBuilder {
    public int length;
    private byte[] data;

    public ByteBuilder() {
        this(10);
    }

    public ByteBuilder(final int capacity) {
        this(new byte[capacity]);
    }

    public ByteBuilder(byte[] bytes) {
        this.data = bytes;
        this.length = 0;
    }

    public final void append(byte b) {
        // A loop rather than one grow call, although a single grow already adds at least one slot.
        while (this.length >= this.data.length)
            this.grow();

        this.data[this.length++] = b;
    }

    public final void appendBytes(final byte[] bytes) {
        final int count = bytes.length;

        while (this.data.length < this.length + count)
            this.grow();
        // A one-byte array is stored directly, short arrays are copied in a loop, and only longer
        // ones go through System.arraycopy.
        if (1 == count)
            this.data[this.length] = bytes[0];
        else if (count < 35)
        {
            for (int i = 0; i < count; ++i)
                this.data[this.length + i] = bytes[i];
        } else
            System.arraycopy(bytes, 0, this.data, this.length, count);
        this.length += count;
    }

    private void grow() {
        // Doubling plus one keeps growth going from an empty array: capacity 0 becomes 1, and 10
        // becomes 21.
        final byte[] tmp = new byte[(this.data.length << 1) + 1];
        System.arraycopy(this.data, 0, tmp, 0, this.data.length);
        this.data = tmp;
    }

    public final byte[] toByteArray() {
        final byte[] tmp = new byte[this.length];
        System.arraycopy(this.data, 0, tmp, 0, this.length);
        return tmp;
    }
}
