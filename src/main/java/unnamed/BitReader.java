package unnamed;

/**
 * Reads big-endian bit fields from a byte array.
 */
public final class BitReader {
	/**
	 * lowMasks[n] keeps the low n bits of a byte, highMasks[n] its high n bits.
	 */
	private static final int[] lowMasks = { 0, 1, 3, 7, 15, 31, 63, 127 };
	private static final int[] highMasks = { 0, 128, 192, 224, 240, 248, 252,
		254 };

	private byte[] data;
	private int pos;
	private int end;
	private boolean eof;
	private int bitOffset;

	public BitReader(byte[] array) {
		data = array;
		pos = 0;
		bitOffset = 0;
		end = array.length;
		eof = (end == 0);
	}

	public final int readBits(int count) {
		if (count == 0)
			return 0;

		// Once the last byte is used, every later nonzero request returns -1.
		if (eof)
			return -1;

		int num = 0;

		while (true) {
			if (count >= 8 - bitOffset) {
				if (bitOffset == 0) // nicely aligned, we can read full byte
				{
					num <<= 8;
					byte inByte = data[pos];
					num += inByte < 0 ? 256 + inByte : inByte;
					count -= 8;
					pos++;
				} else // not byte aligned, take the rest of the current byte
				{
					int rm = 8 - bitOffset;
					num <<= rm;
					num += data[pos] & lowMasks[rm];
					count -= rm;
					bitOffset = 0;
					pos++;
				}
			} else {
				// fewer bits requested than remain in the current byte
				int inByte = data[pos];
				if (inByte < 0)
					inByte += 256;
				// E.g. byte 10110100, bitOffset 3, count 2: mask 31 keeps 10100, shift 3 gives
				// binary 10, which is 2.
				int shift = 8 - (bitOffset + count);
				num <<= count;
				int vals = 255 - highMasks[bitOffset];
				num += (inByte & vals) >> shift;
				bitOffset += count;
				count = 0;
			}

			// The value from the call that reaches the end is still returned in full.
			if (pos == end) {
				eof = true;
				break; // end of data
			}

			if (count == 0)
				break;
		}

		return num;
	}
}
