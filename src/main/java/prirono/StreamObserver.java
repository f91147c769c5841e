package prirono;

/**
 * Registered with a MediaStream to follow its state.
 */
public interface StreamObserver {
}
