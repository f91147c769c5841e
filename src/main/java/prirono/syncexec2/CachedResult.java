package prirono.syncexec2;

/**
 * A per-component object kept in the component's result cache; a dead one is rebuilt on the next
 * lookup, and the rest are completed when the component shuts down.
 */
public interface CachedResult extends ShutdownEndpoint {
    boolean isAlive();
}
