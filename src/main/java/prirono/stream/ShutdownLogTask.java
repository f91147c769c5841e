/*
 * Completion queued by CloseSystemTask that logs a final shutdown event and then flushes the
 * logger.
 */
package prirono.stream;

import prirono.Logger;

public class ShutdownLogTask implements Runnable {
	final CloseSystemTask closeSystemTask;
	public void run() {
		Logger.logEvent("Shutting down log.", 15, "oswrap");			
		Logger.flush();
	}
	ShutdownLogTask(CloseSystemTask closeSystemTask) {
		this.closeSystemTask = closeSystemTask;
	}
}
