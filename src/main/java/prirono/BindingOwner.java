package prirono;

/**
 * Marker interface.
 */
public interface BindingOwner {
}
