package prirono;

/**
 * Base of the listeners that take over a moved stream: the state of the tunnel session that moves
 * with it, guarded by the listener's own monitor.
 */
public abstract class ListenerBase extends Monitor {
    // The tunnel socket that owns the session; null while it moves.
    TunnelSession client;

    // The handler the tunnel was moved from.
    ConnectionHandler component;

    // Data the tunnel sent, kept until it is handed on.
    final PendingQueue queue = new PendingQueue();

    // Sent items not yet taken; may go below zero.
    int pending;

    int capacity;
    int maxCount;

    boolean scheduled;
    boolean requested;
    boolean applied;
    boolean active;
    boolean limitReached;
    boolean registered;

    // Time by which the next poll is due; -1 once data is ready.
    int deadline;

    String shutdownReason;

    // The listener a moving session waits to be handed to; the tunnel leaves such a session alone.
    EventListener pendingHandler;

    // Both are signalled under the session lock, so they are the session's own monitor.
    final Monitor wakeup = this;
    final Monitor handlerChanged = this;
}
