package prirono;

/**
 * A clock.
 */
public interface TimeSource3 
{
    /**
     * A shared default clock, used by every caller that takes DEFAULT.
     */
    TimeSource3 DEFAULT = new SystemClock();

    /**
     * Returns the time of the clock.
     * @return the current clock time.
     */
    public long currentTimeMillis();

    /**
     * The same time as currentTimeMillis.
     */
    public default long now() {
        return currentTimeMillis();
    }
}
