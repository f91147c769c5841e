package prirono;

/**
 * Base of the listeners that take over a moved stream.
 */
public abstract class ListenerBase {
}
