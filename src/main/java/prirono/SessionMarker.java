package prirono;

/**
 * Marker interface.
 */

public interface SessionMarker {
}
