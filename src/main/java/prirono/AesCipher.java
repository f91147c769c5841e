/*
 * Encrypts one 16-byte block in place with a 16-byte key. The constructor expands the key once
 * into 44 schedule words. write XORs in four of those words before the ten table-driven rounds and
 * four more after each round. The key expansion and the 512-entry lookup table both read the
 * shared sbox array, and the table is built once, when the class loads.
 */
package prirono;

public final class AesCipher implements ByteChannel {
    private static final byte[] sbox = new byte[]{99, 124, 119, 123, -14, 107, 111, -59, 48, 1, 103, 43, -2, -41, -85,
            118, -54, -126, -55, 125, -6, 89, 71, -16, -83, -44, -94, -81, -100, -92, 114, -64, -73, -3, -109, 38, 54,
            63, -9, -52, 52, -91, -27, -15, 113, -40, 49, 21, 4, -57, 35, -61, 24, -106, 5, -102, 7, 18, -128, -30,
            -21, 39, -78, 117, 9, -125, 44, 26, 27, 110, 90, -96, 82, 59, -42, -77, 41, -29, 47, -124, 83, -47, 0,
            -19, 32, -4, -79, 91, 106, -53, -66, 57, 74, 76, 88, -49, -48, -17, -86, -5, 67, 77, 51, -123, 69, -7, 2,
            127, 80, 60, -97, -88, 81, -93, 64, -113, -110, -99, 56, -11, -68, -74, -38, 33, 16, -1, -13, -46, -51, 12,
            19, -20, 95, -105, 68, 23, -60, -89, 126, 61, 100, 93, 25, 115, 96, -127, 79, -36, 34, 42, -112, -120, 70,
            -18, -72, 20, -34, 94, 11, -37, -32, 50, 58, 10, 73, 6, 36, 92, -62, -45, -84, 98, -111, -107, -28, 121,
            -25, -56, 55, 109, -115, -43, 78, -87, 108, 86, -12, -22, 101, 122, -82, 8, -70, 120, 37, 46, 28, -90, -76,
            -58, -24, -35, 116, 31, 75, -67, -117, -118, 112, 62, -75, 102, 72, 3, -10, 14, 97, 53, 87, -71, -122, -63,
            29, -98, -31, -8, -104, 17, 105, -39, -114, -108, -101, 30, -121, -23, -50, 85, 40, -33, -116, -95, -119,
            13, -65, -26, 66, 104, 65, -103, 45, 15, -80, 84, -69, 22};
    /**
     * This field must stay below sbox. Static initializers run in source order and buildTables
     * reads sbox, so declaring this field first would make it read a null array.
     */
    private static final int[] tables = buildTables();
    private final int[] roundKeys;

    private static int[] expandKey(byte[] key, int offset, int size) {
        // Only 16-byte keys pass this check; the 44 schedule words and the ten rounds in write
        // both depend on it.
        Assert.checkAssertion(size == 16);
        int[] schedule = new int[44];

        int word;
        for (word = 0; word < 4; ++word) {
            schedule[word] = prirono.util.ByteOrderUtil.readInt(key, word * 4 + offset);
        }

        word = schedule[3];
        // The round constant starts with 1 in its top byte and doubles after each use. At the
        // eighth use it has reached the sign bit, so it is XORed with a fixed value before the
        // next shift.
        int rcon = 16777216;

        int i;
        for (i = 4; i < schedule.length; ++i) {
            if (i % 4 == 0) {
                // Rotates the word left by one byte. Each pass below substitutes the low byte
                // through sbox and moves it to the top, so four passes leave every byte
                // substituted in its own position. The signed byte needs no mask, because the
                // shift by 24 drops its sign-extended bits.
                int temp = word >>> 24 | word << 8;

                for (int j = 0; j < 4; ++j) {
                    temp = sbox[temp & 255] << 24 | temp >>> 8;
                }

                word = temp ^ rcon;
                if (rcon < 0) {
                    rcon ^= 0xd800000;
                }

                rcon <<= 1;
            }

            word ^= schedule[i - 4];
            schedule[i] = word;
        }

        return schedule;
    }

    @Override
    public final void write(byte[] data, int offset) {
        int s0 = prirono.util.ByteOrderUtil.readInt(data, offset) ^ this.roundKeys[0];
        int s1 = prirono.util.ByteOrderUtil.readInt(data, offset + 4) ^ this.roundKeys[1];
        int s2 = prirono.util.ByteOrderUtil.readInt(data, offset + 8) ^ this.roundKeys[2];
        int s3 = prirono.util.ByteOrderUtil.readInt(data, offset + 12) ^ this.roundKeys[3];
        int keyIndex = 4;

        for (int round = 1; round <= 10; ++round) {
            // The final round uses the plain S-box half of the table
            int tableOffset = round == 10 ? 256 : 0;
            // Each output column takes the top byte of one state word, the next byte of the word
            // after it, and so on around all four. Each lookup is rotated left by that byte's bit
            // position.
            int t0 = rotateLookup(tableOffset, s0, 24) ^ rotateLookup(tableOffset, s1, 16) ^ rotateLookup(tableOffset, s2, 8) ^ rotateLookup(tableOffset, s3, 0);
            int t1 = rotateLookup(tableOffset, s1, 24) ^ rotateLookup(tableOffset, s2, 16) ^ rotateLookup(tableOffset, s3, 8) ^ rotateLookup(tableOffset, s0, 0);
            int t2 = rotateLookup(tableOffset, s2, 24) ^ rotateLookup(tableOffset, s3, 16) ^ rotateLookup(tableOffset, s0, 8) ^ rotateLookup(tableOffset, s1, 0);
            int t3 = rotateLookup(tableOffset, s3, 24) ^ rotateLookup(tableOffset, s0, 16) ^ rotateLookup(tableOffset, s1, 8) ^ rotateLookup(tableOffset, s2, 0);
            s0 = t0 ^ this.roundKeys[keyIndex];
            s1 = t1 ^ this.roundKeys[keyIndex + 1];
            s2 = t2 ^ this.roundKeys[keyIndex + 2];
            s3 = t3 ^ this.roundKeys[keyIndex + 3];
            keyIndex += 4;
        }

        prirono.util.ByteOrderUtil.writeInt(data, offset, s0);
        prirono.util.ByteOrderUtil.writeInt(data, offset + 4, s1);
        prirono.util.ByteOrderUtil.writeInt(data, offset + 8, s2);
        prirono.util.ByteOrderUtil.writeInt(data, offset + 12, s3);
    }

    @Override
    public int available() {
        return 16;
    }

    public AesCipher(byte[] skey, int skeyOff, int skeySize) {
        this.roundKeys = expandKey(skey, skeyOff, skeySize);
    }

    private static int[] buildTables() {
        int[] table = new int[512];

        for (int i = 0; i < 256; ++i) {
            int value = (sbox[i] & 255) * 16842754;
            if ((value & 256) != 0) {
                value ^= 283;
            }

            table[i] = value | (value >> 8 ^ value << 8) & '\uff00';
            table[i + 256] = table[i] >>> 24;
        }

        return table;
    }

    private static int rotateLookup(int offset, int word, int shift) {
        int entry = tables[(word >> shift & 255) + offset];
        // For shift 0, Java reduces the shift by 32 to 0, so both halves equal the entry and it
        // comes back unrotated.
        return entry >>> 32 - shift | entry << shift;
    }
}
