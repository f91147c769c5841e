/*
 * Runnable that settles a pending connect: a connection no longer running fails the request with
 * NEVER_MIND, an unfinished request is attached to the connection under "packetbase", and a
 * finished one hands the connection a stream built from the request's handler.
 */
package prirono;

import prirono.syncexec2.SyncStatus;

@SuppressWarnings("javadoc")
public class ConnectResultTask implements Runnable{
	final StreamSource dispatcher;
	private final HandlerSocket request;
	private final Connection2 connection;

	@Override
	public void run() {
		if (!connection.hasRunningStatus()) request.fail(SyncStatus.NEVER_MIND);
		else if (!request.isDone()) connection.attach(request, "packetbase");
		else {
			ConnectionHandler mainratio = request.getHandler();
			connection.handleResult(Streamified.create(mainratio, mainratio.secondary().newDescriptor(), dispatcher));
		}
	}

	ConnectResultTask(StreamSource source, Connection2 conn, HandlerSocket req) {
		this.dispatcher =source;
		this.connection = conn;
		this.request = req;
	}
}
