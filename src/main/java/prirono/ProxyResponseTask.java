package prirono;

/**
 * Runs when the proxy has answered a CONNECT: a 2xx answer hands the tunnel's socket to the
 * connection, any other answer fails it with 40015.
 */
public final class ProxyResponseTask implements Runnable {
    private final HttpConnection socket;
    private final Connection2 connection;
    private final String host;

    ProxyResponseTask(HttpConnection socket, Connection2 connection, String host) {
        this.socket = socket;
        this.connection = connection;
        this.host = host;
    }

    @Override
    public void run() {
        final int status = HttpConnection.getResponse(socket).getStatusCode();
        if (status / 100 == 2) {
            connection.handle(null, socket.extractSocket());
        } else {
            Logger.logLevel("Proxy refused the tunnel to " + host + " with " + status, 12, "HTTPstack");
            connection.fail(40015);
        }
    }
}
