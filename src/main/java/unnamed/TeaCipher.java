/*
 * Decrypts byte arrays in place with a cipher on 8-byte blocks whose round function and key
 * schedule follow XTEA, using a 128-bit key derived from text. setKey hashes the text, expands the
 * key into 32 round keys and copies them into the public subKey fields. decrypt then runs 32
 * half-rounds per block using those fields in reverse order, so setKey must be called before
 * decrypt. An instance holds one key at a time, and a later setKey replaces it.
 */
package unnamed;

public final class TeaCipher {
    /**
     * The four 32-bit words of the derived key, packed big-endian from the 16 key bytes.
     */
    private int[] key;
    /**
     * Expanded schedule: even entries use the running sum before it advances, odd entries use it
     * after.
     */
    private int[] roundKeys;
    /**
     * Field copies of roundKeys[0..31]; decrypt reads only these fields, so setKey must fill them
     * first.
     */
    public int subKey0;
    public int subKey1;
    public int subKey2;
    public int subKey3;
    public int subKey4;
    public int subKey5;
    public int subKey6;
    public int subKey7;

    public int subKey8;
    public int subKey9;
    public int subKey10;
    public int subKey11;
    public int subKey12;
    public int subKey13;
    public int subKey14;
    public int subKey15;

    public int subKey16;
    public int subKey17;
    public int subKey18;
    public int subKey19;
    public int subKey20;
    public int subKey21;
    public int subKey22;
    public int subKey23;

    public int subKey24;
    public int subKey25;
    public int subKey26;
    public int subKey27;
    public int subKey28;
    public int subKey29;
    public int subKey30;
    public int subKey31;


    public TeaCipher() {
        key = new int[4];
        roundKeys = new int[32];
    }

    public final void setKey(String keyText) {
        // Uses the platform default charset, so the same text can yield different key bytes on
        // devices with different default encodings.
        byte[] raw = keyText.getBytes();
        // 16 key bytes are derived from the text
        byte[] keyBytes = TextUtil.longToHex(TextUtil.hashBytes(raw, 0, raw.length), 16).getBytes();
        int sum = 0;
        int pos = 0;

        // Packs the bytes big-endian, four per word: the index pos/4 is evaluated before the four
        // increments, so bytes 0-3 fill key[0], bytes 4-7 fill key[1], and so on. The first byte
        // needs no &255 because its sign bits shift out.
        while(pos < 16) {
            this.key[pos / 4] = (keyBytes[pos++] << 24) + ((keyBytes[pos++] & 255) << 16) + ((keyBytes[pos++] & 255) << 8) + (keyBytes[pos++] & 255);
        }

        // Round keys; the sum advances by the TEA delta 0x9E3779B9 every second key
        int index = 0;
        while(index < 32) {
            // E.g. on the first pass roundKeys[0] = 0 + key[0]; sum then becomes 0x9E3779B9, whose
            // bits 11 and 12 are set, so roundKeys[1] = sum + key[3].
            this.roundKeys[index++] = sum + this.key[sum & 3];
            sum -= 1640531527;
            this.roundKeys[index++] = sum + this.key[sum >>> 11 & 3];
        }

        // Must mirror all 32 entries; decrypt uses subKey31 first and subKey0 last.
        this.subKey0 = this.roundKeys[0];
        this.subKey1 = this.roundKeys[1];
        this.subKey2 = this.roundKeys[2];
        this.subKey3 = this.roundKeys[3];
        this.subKey4 = this.roundKeys[4];
        this.subKey5 = this.roundKeys[5];
        this.subKey6 = this.roundKeys[6];
        this.subKey7 = this.roundKeys[7];
        this.subKey8 = this.roundKeys[8];
        this.subKey9 = this.roundKeys[9];
        this.subKey10 = this.roundKeys[10];
        this.subKey11 = this.roundKeys[11];
        this.subKey12 = this.roundKeys[12];
        this.subKey13 = this.roundKeys[13];
        this.subKey14 = this.roundKeys[14];
        this.subKey15 = this.roundKeys[15];
        this.subKey16 = this.roundKeys[16];
        this.subKey17 = this.roundKeys[17];
        this.subKey18 = this.roundKeys[18];
        this.subKey19 = this.roundKeys[19];
        this.subKey20 = this.roundKeys[20];
        this.subKey21 = this.roundKeys[21];
        this.subKey22 = this.roundKeys[22];
        this.subKey23 = this.roundKeys[23];
        this.subKey24 = this.roundKeys[24];
        this.subKey25 = this.roundKeys[25];
        this.subKey26 = this.roundKeys[26];
        this.subKey27 = this.roundKeys[27];
        this.subKey28 = this.roundKeys[28];
        this.subKey29 = this.roundKeys[29];
        this.subKey30 = this.roundKeys[30];
        this.subKey31 = this.roundKeys[31];
    }

    // Decrypts the data in place, 8 bytes at a time; the length must be a multiple of 16
    public final boolean decrypt(byte[] data) {
        // An empty array passes the check and returns true unchanged; a failed check returns false
        // and leaves the data untouched.
        int length = data.length;
        if(length % 16 != 0) {
            return false;
        } else {
            for(int offset = 0; offset < length; offset += 8) {
                // Reads the block as two big-endian ints: left from bytes 0-3 and right from bytes
                // 4-7.
                int left = data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
                int right = data[offset + 4] << 24 | (data[offset + 5] & 255) << 16 | (data[offset + 6] & 255) << 8 | data[offset + 7] & 255;
                // Each line undoes one XTEA half-round, right and left in turn, by subtracting
                // ((v<<4 ^ v>>>5) + v) ^ roundKey. + binds tighter than ^, and int arithmetic
                // wraps mod 2^32 as the cipher requires.
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey31;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey30;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey29;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey28;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey27;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey26;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey25;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey24;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey23;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey22;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey21;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey20;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey19;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey18;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey17;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey16;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey15;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey14;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey13;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey12;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey11;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey10;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey9;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey8;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey7;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey6;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey5;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey4;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey3;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey2;
                right -= (left << 4 ^ left >>> 5) + left ^ this.subKey1;
                left -= (right << 4 ^ right >>> 5) + right ^ this.subKey0;
                // Writes the result back big-endian into the same eight bytes.
                data[offset] = (byte)(left >> 24);
                data[offset + 1] = (byte)(left >> 16);
                data[offset + 2] = (byte)(left >> 8);
                data[offset + 3] = (byte)left;
                data[offset + 4] = (byte)(right >> 24);
                data[offset + 5] = (byte)(right >> 16);
                data[offset + 6] = (byte)(right >> 8);
                data[offset + 7] = (byte)right;
            }

            return true;
        }
    }
}
