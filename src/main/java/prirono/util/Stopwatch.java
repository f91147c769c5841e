package prirono.util;

import prirono.Monitor;

/**
 * Holds the time of the last mark, set first to the start time given.
 */
public final class Stopwatch extends Monitor {

    private long markTime;

    public Stopwatch(long startTime) {
        this.markTime = startTime;
    }

    public synchronized void mark(long time) {
        this.markTime = time;
    }

    /**
     * Returns the time of the last mark.
     */
    public synchronized long get() {
        return markTime;
    }
}
