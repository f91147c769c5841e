/*
 * Runnable that logs the reader's status name at level 10 under "httpstream", then hands the
 * reader back to the read channel's event handler.
 */
package prirono;

import prirono.syncexec2.ShutdownState;

public class ReadFailureHandler implements Runnable {
	public void run() {
		Logger.logLevel((Object) ("Reading msg failed with status " +
				Http11ReadChannel.getReader(owner).getStatusName()), 10, "httpstream");
		Http11ReadChannel.handleEvent(owner, Http11ReadChannel.getReader(owner));
	}

	ReadFailureHandler(Http11ReadChannel owner0) {
		this.owner = owner0;
	}

	final Http11ReadChannel owner;
}
