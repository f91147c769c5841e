package prirono;

/**
 * Marker interface.
 */
public interface NamedHolder {
}
