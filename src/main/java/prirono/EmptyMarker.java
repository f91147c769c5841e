package prirono;

/**
 * Marker interface.
 */
public interface EmptyMarker {
}
