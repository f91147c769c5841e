package prirono;

/**
 * Observes the stream of a MovedListener; cancelled once the listener detaches.
 */
final class MoveNotifier implements StreamObserver {
    final MovedListener owner;
    volatile boolean cancelled;

    MoveNotifier(MovedListener owner) {
        this.owner = owner;
    }
}
