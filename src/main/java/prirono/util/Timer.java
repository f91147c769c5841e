package prirono.util;

/**
 * BackoffType locator provides timeouts accoring to a backoff model.
 */
public interface Timer {

    /**
     * @return the end of the current interval, or Long.MAX_VALUE if the timer is not stopped.
     */
    long remaining();

    /**
     * Timer is started. If timer is already started, the method will have no effect.
     */
    void start();

    /**
     * Returns the timer to the not-started state so that start takes effect again.
     */
    void reset();

    /**
     * TimerImpl reports 0 after reset, 1 once started, and 2 once finished or restarted.
     */
    int state();

    /**
     * Stops the timer; has no effect if it is already stopped.
     * @param order if true and the timer has not run out its timeout,
     *        the interval is advanced according to the backoff model.
     */
    void finish(boolean order);
}
