package prirono.syncexec2;

/**
 * A connection seen as a handle that a listener can be attached to.
 */
public interface SyncHandle {
}
