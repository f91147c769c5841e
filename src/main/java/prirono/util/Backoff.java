package prirono.util;

/**
 * A sequence of retry delays: next() steps it, current() reads the last value, reset() starts over.
 */
public interface Backoff {
    void reset();

    long next();

    long current();

    boolean isExhausted();
}
