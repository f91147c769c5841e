/*
 * Static integer helpers for random values from a shared generator, unsigned comparison, byte
 * conversion, rounded-up division and clamping.
 */
package prirono.util;

import prirono.Logger;

public final class MathUtils {

    public static int randomInt(final int max) {
        final int result;
        // A non-positive bound is logged and yields 0.
        if (max <= 0) {
            Logger.logLevel((Object) ("Argument to randomInt must be positive: " + max), 5, "MathMisc");
            result = 0;
        } else {
            result = ByteOrderUtil.random.nextInt(max);
        }
        return result;
    }

    public static int unsignedDifference(final byte i1, final byte i2) {
        // The difference wraps modulo 256, so i1 = -6 (unsigned 250) and i2 = 4 give 10.
        return MathUtils.toUnsigned((byte) (i2 - i1));
    }

    public static int toUnsigned(final byte b) {
        return b & 0xff;
    }

    public static boolean isUnsignedGreater(final int i1, final int i2) {
        // Adding Integer.MIN_VALUE flips the sign bit, which maps unsigned order onto signed
        // order, so -1 counts as greater than 1.
        return i1 + Integer.MIN_VALUE > i2 + Integer.MIN_VALUE;
    }

    public static int divide(final int i1, final int i2) {
        // Rounds up for positive operands, so 7 and 2 give 4.
        return (i1 + i2 - 1) / i2;
    }

    public static boolean isUnsignedLess(final int i1, final int i2) {
        return i1 + Integer.MIN_VALUE < i2 + Integer.MIN_VALUE;
    }

    public static int min3(final int a, final int b, final int c) {
       return Math.min(a, Math.min(b, c));
    }

    public static long nextLong() {
       return ByteOrderUtil.random.nextLong();
    }

    public static int clamp(final int n1, final int n2, final int n3) {
       // Caps n2 at n3 and then raises it to at least n1, so n1 wins whenever n1 exceeds n3.
       return Math.max(n1, Math.min(n2,n3));
    }

}
