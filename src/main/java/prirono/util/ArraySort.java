package prirono.util;

import prirono.collect.util.Collection;
import prirono.collect.util.Comparators;
import prirono.collect.util.ObjectComparator;

/**
 * Static helpers for arrays: shared empty arrays, comparisons, conversions and sorting. The
 * sorts with an offset take a start index and a count.
 */
public final class ArraySort {

    /** Shared by every empty object array; never written, since it has no slots. */
    public static final Object[] EMPTY = new Object[0];

    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Undoes the masking of a packet body. Each byte is xored with the salt, so masking the
     * same bytes again with the same salt gives the original back.
     */
    public static void unmask(byte[] bytes, byte salt) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= salt;
        }
    }

    public static void sort(ObjectComparator comparator, Object[] values) {
        sort(values, comparator);
    }

    /**
     * Stable: elements that compare equal keep their order.
     */
    public static void sort(Object[] values, ObjectComparator comparator) {
        sortRange(values, 0, values.length, comparator);
    }

    /**
     * Comparable elements of one class are compared with compareTo, any others by their
     * String.valueOf forms.
     */
    public static void sort(Object[] values) {
        sortRange(values, 0, values.length, null);
    }

    public static void sort(Object[] values, int offset, int count) {
        sortRange(values, offset, offset + count, null);
    }

    /**
     * Heap sort of the count positions from offset. mapRange compares two positions and accept
     * swaps them, so the mapper can keep several arrays in step.
     */
    public static void sort(RangeMapper mapper, int offset, int count) {
        for (int start = count / 2 - 1; start >= 0; start--) {
            siftDown(mapper, offset, start, count);
        }
        for (int end = count - 1; end > 0; end--) {
            mapper.accept(offset, offset + end);
            siftDown(mapper, offset, 0, end);
        }
    }

    private static void siftDown(RangeMapper mapper, int offset, int root, int end) {
        int child;
        while ((child = 2 * root + 1) < end) {
            if (child + 1 < end && mapper.mapRange(offset + child, offset + child + 1) < 0) {
                child++;
            }
            if (mapper.mapRange(offset + root, offset + child) >= 0) {
                return;
            }
            mapper.accept(offset + root, offset + child);
            root = child;
        }
    }

    private static void sortRange(Object[] values, int from, int to, ObjectComparator comparator) {
        if (to - from < 2) {
            return;
        }
        mergeSort((Object[]) values.clone(), values, from, to, comparator);
    }

    /**
     * Sorts dst from lo to hi. src holds the same elements there and serves as scratch space.
     */
    private static void mergeSort(Object[] src, Object[] dst, int lo, int hi, ObjectComparator comparator) {
        if (hi - lo < 2) {
            return;
        }
        int mid = (lo + hi) >>> 1;
        mergeSort(dst, src, lo, mid, comparator);
        mergeSort(dst, src, mid, hi, comparator);
        for (int i = lo, p = lo, q = mid; i < hi; i++) {
            if (q >= hi || (p < mid && compare(comparator, src[p], src[q]) <= 0)) {
                dst[i] = src[p++];
            } else {
                dst[i] = src[q++];
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(ObjectComparator comparator, Object a, Object b) {
        if (comparator != null) {
            return comparator.compare(a, b);
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return Comparators.STRING.compare(a, b);
    }

    /**
     * True if the first length bytes of both arrays are the same.
     */
    public static boolean rangeEquals(byte[] a, byte[] b, int length) {
        return arraysEqual(a, 0, b, 0, length);
    }

    public static boolean equalPrefix(byte[] a, byte[] prefix, int length) {
        return rangeEquals(a, prefix, length);
    }

    public static boolean sameBytes(byte[] a, byte[] b) {
        return a.length == b.length && arraysEqual(a, 0, b, 0, a.length);
    }

    public static boolean equal(byte[] a, byte[] b) {
        return sameBytes(a, b);
    }

    /**
     * Compares length bytes of a from aOffset with those of b from bOffset. Either array may be
     * too short, which gives false.
     */
    public static boolean arraysEqual(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        if (aOffset + length > a.length || bOffset + length > b.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Element-wise equals; null elements equal only null.
     */
    public static boolean arraysEqual(Object[] a, Object[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null ? b[i] != null : !a[i].equals(b[i])) {
                return false;
            }
        }
        return true;
    }

    public static int arrayHash(Object[] values) {
        int hash = 1;
        for (int i = 0; i < values.length; i++) {
            hash = 31 * hash + (values[i] == null ? 0 : values[i].hashCode());
        }
        return hash;
    }

    /**
     * Numbers give their int value; anything else is parsed from its text, so a value that is no
     * integer throws NumberFormatException.
     */
    public static int[] toIntArray(Object[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] instanceof Number ? ((Number) values[i]).intValue()
                : Integer.parseInt(String.valueOf(values[i]).trim());
        }
        return result;
    }

    /**
     * The elements must be strings.
     */
    public static String[] toStringArray(Collection collection) {
        String[] result = new String[collection.size()];
        collection.keys(result);
        return result;
    }
}
