package prirono;

/**
 * Connect handler of a TcpSocket: finishes the pending connect when the selector reports it.
 */
final class TcpConnectHandler implements Runnable {
    private final TcpSocket socket;
    private final Connection2 future;

    TcpConnectHandler(TcpSocket socket, Connection2 future) {
        this.socket = socket;
        this.future = future;
    }

    @Override
    public void run() {
        socket.finishConnect(this, future);
    }

    @Override
    public String toString() {
        return "connect " + socket;
    }
}
