package prirono.util;

/**
 * Marker interface.
 */
public interface Callback {
}
