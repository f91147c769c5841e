/*
 * Runnable that passes its task to the given TaskExecutor when run. Here the callback is used only
 * in toString, for logging.
 */
package prirono.syncexec2;

import prirono.TaskExecutor;

public class ScheduledCallback implements Runnable {
	final SyncTSComponent 	component;
	private final TaskExecutor executor;
	private final Runnable task;
	private final Action callback;
	
	@Override
	public void run() {
		executor.execute(task);
	}
		
	
	ScheduledCallback(final SyncTSComponent component, final TaskExecutor callbackScheduler, 
			final Runnable action, final Action listener) {
		this.component = component;
		this.executor = callbackScheduler;
		this.task = action;
		this.callback = listener;
	}
	
	@Override
	public String toString() {
		return "MTscheduled "+executor+" with callback "+callback;
	}
}
