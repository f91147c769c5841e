package prirono;

/**
 * Runs when the connect attempt for one probed port finishes, and reports it with its index.
 */
final class ConnectDoneListener implements Runnable {
    private final UdpExamOperation operation;
    private final FreshDatagramHandler connector;
    private final int port;

    ConnectDoneListener(UdpExamOperation operation, FreshDatagramHandler connector, int port) {
        this.operation = operation;
        this.connector = connector;
        this.port = port;
    }

    @Override
    public void run() {
        UdpExamOperation.dispatchSocketConnected(operation, connector, port);
    }
}
