package prirono.util;

/**
 * Marker for an object that takes what is handed to it.
 */
public interface Sink {
}
