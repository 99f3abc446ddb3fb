package unnamed;

/**
 * Writes big-endian bit fields into a growing byte array.
 */
public final class BitWriter {
	public int byteIndex;
	public int bitIndex;
	public byte[] bytes = new byte[10];

	public BitWriter() {
		this(10);
	}

	private BitWriter(int capacity) {
	}

	/**
	 * Only the low count bits of pushBits are used. E.g. writeBits(5, 3) at bitIndex 0 sets the
	 * byte to 10100000.
	 */
	public final void writeBits(int pushBits, int count) {
		int i;
		byte[] pushByte;

		// Split into single bits, least significant first
		pushByte = new byte[count];
		for (i = 0; i < count; ++i) {
			pushByte[i] = (byte) (pushBits & 1);
			pushBits >>= 1;
		}

		// Write the bits most significant first
		for (i = count - 1; i >= 0; --i) {
			// Bits are ORed in, so the target byte must start at zero.
			this.bytes[byteIndex] |= pushByte[i] << (7 - this.bitIndex);

			++this.bitIndex;

			if (this.bitIndex > 7) {
				this.bitIndex = 0;
				++this.byteIndex;

				if (this.byteIndex >= this.bytes.length) {
					byte[] tmp;

					// Grows as soon as a byte is filled, so bytes[byteIndex] is always in range.
					tmp = new byte[this.bytes.length << 1];
					System.arraycopy(this.bytes, 0, tmp, 0, this.bytes.length);
					this.bytes = tmp;
				}
			}
		}
	}
}
