package prirono;

/**
 * Rates in bits per second against intervals in milliseconds.
 */
public final class RateMath {

    /**
     * Bytes sent in the interval at the rate: 80000 bit/s over 1000 ms gives 10000. The result
     * has the sign of the interval and is capped to the int range.
     */
    public static int bytesInIntervalInt(int bitsPerSecond, int intervalMillis) {
        long bytes = (long) bitsPerSecond * intervalMillis / 8000L;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, bytes));
    }
}
