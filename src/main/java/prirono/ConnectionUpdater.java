package prirono;

public class ConnectionUpdater implements Runnable {

	@Override
	public void run() {
		// The request is built from the current view of the connection's stream buffer and sent
		// together with its complete task.
		final HttpRequestHeader r = HttpWriteChannel.buildRequest(this.connection,
		        HttpStreamSocket.getBuffer(HttpWriteChannel.getConnection(this.connection)).view());
		HttpWriteChannel.sendRequest(this.connection, r, HttpWriteChannel
		        .getCompleteTask(this.connection));
	}

    final HttpWriteChannel connection;

    ConnectionUpdater(HttpWriteChannel l) {
        connection = l;
    }
}
