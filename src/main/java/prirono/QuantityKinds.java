package prirono;

/**
 * Marker of the classes that format quantities by kind.
 */
public interface QuantityKinds {
}
