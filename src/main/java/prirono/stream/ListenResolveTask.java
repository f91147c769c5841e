package prirono.stream;

public class ListenResolveTask implements Runnable {
	final ListenSession session;
	ListenResolveTask(ListenSession session) {
		this.session = session;
	}
	/**
	 * Reports the listen result once listeninfo is done, if the player type is known by then.
	 */
	public void run() {
		ListenSession.resolveAndReportStatic(session);
	}
}
