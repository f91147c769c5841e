package prirono;

/**
 * Marker interface.
 */
public interface Disposable {
}
