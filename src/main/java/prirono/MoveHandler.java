package prirono;

/**
 * Handles a stream for the listener it was moved to; cancelled once the listener detaches.
 */
abstract class MoveHandler {
    volatile boolean cancelled;
}
