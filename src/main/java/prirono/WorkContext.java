package prirono;

/**
 * The context a ComponentHandle's work runs in. Nothing asks it for more than its identity, so
 * this is a plain marker type.
 */
public interface WorkContext {
}
