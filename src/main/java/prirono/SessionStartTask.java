package prirono;

/**
 * Runs when the handshake socket's own TCP connection is up: the connection becomes the parent
 * socket and the greeting is sent through it.
 */
public class SessionStartTask implements Runnable {
    final HandshakeSocket socket;

    private final Connection2 connection;

    SessionStartTask(final HandshakeSocket socket, final Connection2 connection) {
        this.socket = socket;
        this.connection = connection;
    }

    @Override
    public void run() {
        HandshakeSocket.setParent(socket, connection.getResult());
        HandshakeSocket.sendDataFor(socket);
    }
}
