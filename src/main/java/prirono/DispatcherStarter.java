/*
 * Obtains a stream listener for the route's transport, keyed by the transport rebound with the
 * FULL rule. A lingering listener found under that key is taken out of the table, pointed at the
 * session and run at once; otherwise a new one is built for the session. Either way it is then
 * scheduled on the session inside a TaskRunnable.
 */
package prirono;

/** Reuses a lingering octostream dispatcher for the route's transport, or creates
 * a new one, and schedules it on the route session. */
public class DispatcherStarter implements Runnable {
	private final NetContext netContext;
	private final ProtocolTransport route;
	private final RouteSession listener;

	@Override
	public void run() {
		SocketSystem ownerTable = this.netContext.owner;

		AbstractStreamFactory gKey = route.transport.rebind(NormalizingRule.FULL);
		StreamListener traceStreamListener;

		//	Idle dispatchers linger in ownerTable.datagramDispatchers
		if (ownerTable.datagramDispatchers.containsKey(gKey)) {
			if (ownerTable.config.logEnabled) {
				Logger.logLevel((Object) ("Reusing lingering octostream dispatcher for " + gKey), 15, "octostrm");
			}
			// Removing takes the dispatcher out of the lingering table, so a later lookup under
			// this key does not find it again.
			traceStreamListener = (StreamListener) ownerTable.datagramDispatchers.remove(gKey);
			StreamListener.setActiveListener(traceStreamListener, listener);
			traceStreamListener.run();
		} else {
			traceStreamListener = new StreamListener(this.netContext, gKey, listener, null);
			if (ownerTable.config.logEnabled) Logger.logLevel((Object) ("Creating a new octostream dispatcher at " + route.transport), 15, "octostrm");
		}
		listener.schedule(new TaskRunnable(this, traceStreamListener, listener));
	}

	DispatcherStarter(NetContext netContext, ProtocolTransport route2, RouteSession listener) {
		this.netContext = netContext;
		this.route = route2;
		this.listener = listener;
	}
}
