package prirono;

/**
 * Marker interface.
 */
public interface Listener {
}
