/*
 * Shuts its owner down in reaction to another operation finishing, and does nothing if the owner
 * is already shut down. The essential flag only adds a log line naming that operation and its
 * status. An exitCode of zero shuts down with the operation and context as the reason; any other
 * value shuts down with that code.
 */
package prirono.syncexec2;

import prirono.Logger;

public class ShutdownIfEssential implements Runnable {
	final ShutdownOperation owner;
	private final boolean essential;
	private final Operation essentialObject;
	private final int exitCode;
	private final String context;

	 public void run() {
		if (!owner.isShutdown()) {
			if (essential) {
				Logger.logLevel(
						(Object) ("We shutdown " + owner
								+ " because essential object "
								+ essentialObject + " shutdown with status "
								+ essentialObject.getStatusName()), 15,
						"StdShtdn");
			}
			if (exitCode == 0) {
				owner.shutdownBecause(essentialObject, context);
			} else {
				owner.shutdownWithCode(exitCode);
			}
		}
	}

	ShutdownIfEssential(ShutdownOperation owner, boolean essential,
			Operation essentialObject, int exitCode, String context) {
		this.owner = owner;
		this.essential = essential;
		this.essentialObject = essentialObject;
		this.exitCode = exitCode;
		this.context = context;
	}
}
