package prirono.util;

/**
 * Helpers for arrays of long.
 */
public final class ASort {

    /**
     * The elements must be numbers, for example the Long keys of a set.
     */
    public static long[] toLongArray(Object[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = ((Number) values[i]).longValue();
        }
        return result;
    }

    /**
     * Sorts the count values from offset in ascending order.
     */
    public static void sort(long[] values, int offset, int count) {
        java.util.Arrays.sort(values, offset, offset + count);
    }
}
