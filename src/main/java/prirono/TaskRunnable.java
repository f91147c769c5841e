/*
 * When run, attaches the stored route session as callback to the stored stream listener through
 * StreamListener.attachListener.
 */
package prirono;

import prirono.syncexec2.Action;

public
class TaskRunnable implements Action {
	@Override public
	void run() {
		StreamListener.attachListener(this.worker, this.callback);
	}
	
	TaskRunnable(DispatcherStarter starter, StreamListener listener,
			RouteSession session) {
		parent = starter;
		worker = listener;
		callback = session;
	}
	
	final DispatcherStarter parent;
	private final StreamListener worker;
	private final RouteSession callback;
}
