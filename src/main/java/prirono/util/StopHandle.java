package prirono.util;

/**
 * Marker of Stophandle.
 *
 */
public interface StopHandle {
}
