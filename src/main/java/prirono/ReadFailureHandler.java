package prirono;

import prirono.syncexec2.ShutdownState;

public class ReadFailureHandler implements Runnable {
	/**
	 * Logs the failed read's status, then hands the same task back to the channel's event
	 * handling.
	 */
	public void run() {
		Logger.logLevel((Object) ("Reading msg failed with status " +
				Http11ReadChannel.getTask(owner).getStatusName()), 10, "httpstream");
		Http11ReadChannel.handleEvent(owner, (ShutdownState) Http11ReadChannel.getTask(owner));
	}

	ReadFailureHandler(Http11ReadChannel owner0) {
		this.owner = owner0;
	}

	final Http11ReadChannel owner;
}
