/*
 * Continuation for one socket step. When its SyncShutdownHandler reports done, it starts the
 * connect on the OctogramEndpoint with the stored handler, context and options; otherwise it
 * reports the status to the handler as a "socket" failure.
 */
package prirono;

import prirono.syncexec2.SyncShutdownHandler;

public class SocketReadyTask implements Runnable {
	final OctogramEndpoint owner;
	private final SyncShutdownHandler status;
	private final  FreshDatagramHandler handler; 
	private final  NetContext context; 
	private final  ConnectionOptions config;

	@Override
	public void run() {
		if (status.isDone()) {
			OctogramEndpoint.startConnect(owner, handler, context, config);
		} else {
			handler.reportFailure(status, "socket");
		}
	}

	SocketReadyTask(OctogramEndpoint owner, SyncShutdownHandler status,FreshDatagramHandler dpl,NetContext media, ConnectionOptions ci) {

		this.owner = owner;
		this.status = status;
		this.handler = dpl;
		this.context = media;
		this.config = ci;
	}

}
