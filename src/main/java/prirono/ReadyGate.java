package prirono;

/**
 * Hands the far end of a local intercom pipe, once attached to the superserver's component, to
 * the superserver as an incoming connection.
 */
final class ReadyGate implements EventListener {

    private final IntercomComponent server;

    ReadyGate(IntercomAddress owner, IntercomComponent server, ConnectionHandler local, SocketMoveTask mover) {
        this.server = server;
    }

    @Override
    public void onEvent(ConnectionHandler handler) {
        server.onEvent(handler);
    }
}
