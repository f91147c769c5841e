package prirono;

/**
 * Marker interface of the maps a ConnectionObserver is told about when they are attached and
 * detached.
 */
public interface ConfigMap {
}
