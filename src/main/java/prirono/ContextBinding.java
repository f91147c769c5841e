package prirono;

/**
 * Marker interface.
 */
public interface ContextBinding {
}
