package prirono;

/**
 * Listener of a base socket while an octostream socket moves it to another component. Datagrams
 * wait until the move is done, then go to the socket.
 */
public class TempReceiverSocket implements ResultListener {
    private final OctostreamSocket socket;

    TempReceiverSocket(OctostreamSocket socket) {
        this.socket = socket;
    }

    @Override
    public void onResult(ReceivedDatagram packet) {
        synchronized (this) {
            socket.onResult(packet);
        }
    }
}
