/*
 * Scrambles ints and longs into int hashes; a pair of ints or of object hash codes is packed into
 * one long and mixed.
 */
package prirono.util;

public final class HashMix {

    public static int hashInts(int first, int second) {
        // The mask keeps a negative first value from filling the high word, which holds the second
        // value.
        return mixLong(((long) first & 0xFFFFFFFFL) | ((long) second << 32));
    }

    public static int hashObjects(Object a, Object b) {
        return hashInts(a == null ? 0 : a.hashCode(), b == null ? 0 : b.hashCode());
    }

    public static int mixInt(int value) {
        value = (value + 0x7ed55d16) + (value << 12);
        value = (value ^ 0xc761c23c) ^ (value >>> 19);
        value = (value + 0x165667b1) + (value << 5);
        value = (value + 0xd3a2646c) ^ (value << 9);
        value = (value + 0xfd7046c5) + (value << 3);
        return (value ^ 0xb55a4f09) ^ (value >>> 16);
    }

    public static int mixLong(long value) {
        long mixed = (value ^ 0xFFFFFFFFFFFFFFFFL) + (value << 18);
        mixed = mixed ^ (mixed >>> 31);
        // Multiplies by 21 using shifts: 16x + 4x + x.
        mixed = (mixed << 4) + (mixed << 2) + mixed;
        mixed = mixed ^ (mixed >>> 11);
        mixed = mixed + (mixed << 6);
        mixed = mixed ^ (mixed >>> 22);
        // Only the low 32 bits are kept.
        return (int) mixed;
    }
}
