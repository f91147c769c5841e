package prirono;

public class ConnectionUpdater implements Runnable {

	@Override
	public void run() {
		// An empty write request is sent together with its complete task.
		final HttpRequestHeader r = HttpWriteChannel.createWriteRequest(this.connection,
		        prirono.util.ByteSequence.EMPTY);
		HttpWriteChannel.dispatchRequest(this.connection, r, HttpWriteChannel
		        .getCompleteTask(this.connection));
	}

    final HttpWriteChannel connection;

    ConnectionUpdater(HttpWriteChannel l) {
        connection = l;
    }
}
