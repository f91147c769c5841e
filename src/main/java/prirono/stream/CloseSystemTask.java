/*
 * Runs on the system's component to shut the core down: it queues a log flush and the caller's
 * optional callback as completions, then registers a user-stop status on the core.
 */
package prirono.stream;

import prirono.Logger;
import prirono.syncexec2.SyncStatus;
import prirono.client.ProblemFactory;

public class CloseSystemTask implements Runnable {
	final PrironoSystem system;
	private final Runnable onClose;
	public void run() {
		Logger.logEvent("Closing Prirono system object", 15, "oswrap");
		system.core.addCompletion(new ShutdownLogTask(this));
		if(onClose != null) {
			system.core.addCompletion(onClose);
		}			
		system.core.register(SyncStatus.of(ProblemFactory.userStop()));
	}
	CloseSystemTask(PrironoSystem system, Runnable onClose) {
		this.system = system;
		this.onClose=onClose;
	}
}
