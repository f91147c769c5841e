package prirono.util;

/**
 * Makes a fresh Backoff for each timer.
 */
public interface BackoffFactory {
    Backoff create();
}
