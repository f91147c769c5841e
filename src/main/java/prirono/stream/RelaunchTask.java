package prirono.stream;

import prirono.Logger;

/**
 * Scheduled one second after a failed connect. It clears connecting first, because launchIfNeeded
 * skips while that flag is set.
 */
public class RelaunchTask implements Runnable {
	final OctoSystem system;
	public void run() {
		OctoSystem.tickProgress(system);
		Logger.logLevel((Object) "Re-launching after wait.", 15, "osys");
		OctoSystem.setConnecting(system, false);
		OctoSystem.launch(system);
	}

	RelaunchTask(OctoSystem system) {
		this.system = system;
	}
}
