package prirono;

/**
 * Sends a packet of an octostream socket from the component this task runs on.
 */
public class DeliverRunner implements Runnable {
    private final OctostreamSocket socket;
    private final Connection connection;

    DeliverRunner(OctostreamSocket socket, Connection connection) {
        this.socket = socket;
        this.connection = connection;
    }

    @Override
    public void run() {
        OctostreamSocket.sendPacketOf(socket, connection);
    }
}
