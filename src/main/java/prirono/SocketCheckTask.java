package prirono;

import prirono.syncexec2.SyncShutdownHandler;

/**
 * Runs when a prefix dispatcher setup ends: the connect is tried again, now with the dispatcher
 * registered, or the handler gets the failure.
 */
public class SocketCheckTask implements Runnable {
	final SocksConnector owner;
	private final SyncShutdownHandler status;
	private final FreshDatagramHandler handler;
	private final NetContext context;
	private final ConnectionOptions config;

	@Override
	public void run() {
		if (status.isDone()) {
			SocksConnector.invokeConnect(owner, handler, context, config);
		} else {
			handler.reportFailure(status, "socket");
		}
	}

	SocketCheckTask(SocksConnector owner, SyncShutdownHandler status, FreshDatagramHandler handler, NetContext context, ConnectionOptions config) {
		this.owner = owner;
		this.status = status;
		this.handler = handler;
		this.context = context;
		this.config = config;
	}
}
