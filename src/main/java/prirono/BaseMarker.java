package prirono;

/**
 * An empty abstract base class.
 */
public abstract class BaseMarker {
}
