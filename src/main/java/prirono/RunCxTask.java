package prirono;

/**
 * Retries the delivery of a connection's result to its handler.
 */
public final class RunCxTask implements Runnable {
    private final Connection2 connection;
    private final OptionsMarker handler;

    RunCxTask(Connection2 connection, OptionsMarker handler) {
        this.connection = connection;
        this.handler = handler;
    }

    @Override
    public void run() {
        connection.deliverResult(handler);
    }
}
