package prirono;

/**
 * Marker interface.
 */

public interface EventMarker {
}
