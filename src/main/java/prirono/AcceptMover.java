package prirono;

/**
 * Passes the accept events of a delegator's delegate on to the delegator.
 */
public class AcceptMover implements EventListener {
    final ListenDelegator owner;

    AcceptMover(ListenDelegator owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(ConnectionHandler handler) {
        owner.onEvent(handler);
    }
}
