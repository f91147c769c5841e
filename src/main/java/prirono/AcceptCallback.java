package prirono;

/**
 * Takes the sockets that a listener accepts, as long as it is active.
 */
public interface AcceptCallback {
    void onAccept(IncomingSocket socket);

    boolean isActive();
}
