/*
 * Timer with three states: 0 after reset, 1 after start, and 2 after finish or restart. In state
 * 2, remaining reports the end of the wait as stopTime plus the backoff's current interval, which
 * is 0 while stopTime is Long.MIN_VALUE. In any other state it reports Long.MAX_VALUE. Reaching
 * the timeout while started resets the backoff and steps it once. Non-repeating timers take
 * stopTime at reset and repeating ones at finish.
 */
package prirono.util;

import prirono.TimeSource3;

public final class TimerImpl implements Timer {

    private int state;
    private long startTime;
    private long stopTime;
    private final TimeSource3 clock;
    private LocatorFactory factory;
    private final Backoff backoff;
    private final long timeout;
    private boolean repeating;


    /**
     * {@inheritDoc}
     */
    public void finish(final boolean advance) {
        if (state != 2) {
            // An overdue attempt resets the backoff and steps it once instead of advancing it
            // further. With timeout 5000 and 6000 ms since start, the advance argument is ignored.
            if (!expireIfDue() && advance) {
                backoff.next();
            }
            if (repeating) {
                // This overwrites the Long.MIN_VALUE that expireIfDue may just have set, so a
                // repeating timer always waits from the finish time.
                stopTime = clock.currentTimeMillis();
            }
            state = 2;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void start() {
        // Only state 0 starts the timer. Calls while running or after finish keep the first
        // startTime until reset.
        if (state == 0) {
            startTime = clock.currentTimeMillis();
            state = 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
       expireIfDue();
       if (!repeating) {
            // This likewise overwrites any Long.MIN_VALUE from expiry. The value is read only
            // after the next finish moves the timer to state 2.
            stopTime = clock.currentTimeMillis();
       }
       state = 0;
    }


    private boolean expireIfDue() {
        final boolean due;
        // Only a started timer can expire, so a timeout of Long.MAX_VALUE in effect never does.
        if ((state == 1) && clock.currentTimeMillis() - startTime >= timeout) {
            due = true;
            stopTime = Long.MIN_VALUE;
            backoff.reset();
            backoff.next();
        } else {
            due = false;
        }
        return due;
    }

    @Override
    public String toString() {
        final String bs = backoff.toString();
        final String string;
        string = timeout == Long.MAX_VALUE ? bs : "wr(" + timeout + "," + bs + ")";
        return string;
    }

    public TimerImpl(final LocatorFactory factory, final TimeSource3 clock, final Backoff backoff, final long timeout, final boolean repeating) {
        this.clock = clock;
        this.factory = factory;
        this.backoff = backoff;
        this.timeout = timeout;
        this.repeating = repeating;
        // Leaves a new timer in state 2 with stopTime Long.MIN_VALUE, so it reports 0 remaining
        // until it is reset.
        restart();
    }

    public static LocatorFactory newFactory(final BackoffFactory backoff, final long timeout, final boolean repeating) {
        return newFactory(backoff, timeout, repeating, null);
    }

    /**
     * {@inheritDoc}
     */
    public long remaining() {
        final long result;
        if (state != 2) {
            result = Long.MAX_VALUE;
        } else {
            // For example, stopTime 10000 and backoff current 2000 give 12000.
            result = Math.max(0, stopTime + backoff.current());
        }
        return result;
    }

    public void restart() {
        backoff.reset();
        state = 2;
        stopTime = Long.MIN_VALUE;
    }

    public static LocatorFactory newFactory(final BackoffFactory backoff, final long timeout, final boolean repeating, final String label) {
        return new TimerFactory(backoff, timeout, repeating, label);
    }

    /**
     * {@inheritDoc}
     */
    public int state() {
        return state;
    }
}
