/*
 * Replaces the core's progress listener when run, so setStartupListener takes effect only once
 * this scheduled task executes.
 */
package prirono.stream;

import prirono.osa2.listeners.ProgressListener;

public class SetStartupListenerTask implements Runnable {
	final PrironoSystem system;
	private final ProgressListener listener;
	public void run() {
		system.core.progressListener = listener;
	}
	SetStartupListenerTask(PrironoSystem system, ProgressListener listener) {
		this.system = system;
		this.listener=listener;
	}
}
