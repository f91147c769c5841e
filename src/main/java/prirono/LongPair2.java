package prirono;

/**
 * A pair of longs
*/
public final class LongPair2 {
    /** A pair of minus ones */
    public static final LongPair2 ZERO_PAIR = new LongPair2(-1, -1);

    /** The first long */
    public final long first;
    /** The second long */
    public final long second;

    /** Creates a long pair */
    public LongPair2(long a, long b) {
        first = a;
        second = b;
    }

    /**
     * Tests whether this pair is at most the other one in both the first and the second value
     */
    public boolean isAtMost(final LongPair2 other) {
        // isGreaterThan is always the exact negation of this. For example, 3/5 against 4/2 is not
        // at most, but is greater.
        return first <= other.first && second <= other.second;
    }

    /** Output the pair */
    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(first)).append("/").append(second).toString();
    }

    /** Returns the pair of the maximum values of both pairs */
    static LongPair2 max(final LongPair2 endIds, final LongPair2 curReceivedPacks) {
        // Takes the maximum of each component separately: max(1/9, 5/2) gives 5/9.
        return new LongPair2(Math.max(endIds.first, curReceivedPacks.first), Math.max(endIds.second, curReceivedPacks.second));
    }

    /**
    * Tests whether this pair is greater than the other one in the first or the second value
    */
    public boolean isGreaterThan(final LongPair2 other) {
        return first > other.first || second > other.second;
    }
}
