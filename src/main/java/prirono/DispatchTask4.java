/*
 * The three values are final and captured when the task is made, so the later call sees them as
 * they were then, not as they are when it runs.
 */
package prirono;

import prirono.syncexec2.Status;

/**
 * Deferred call passing session, status and message to AbstractSocketHandler.handleStatic.
 */
public class DispatchTask4 implements Runnable {
	@Override
	public void run() {
		AbstractSocketHandler.handleStatic(this.session, this.status, this.message);
	}

	final AbstractSocketHandler session;

	private final Status status;

	private final ConfigElement message;
	DispatchTask4(final AbstractSocketHandler session, final Status status, final ConfigElement message) {
		super();
		this.session = session;
		this.status = status;
		this.message = message;
	}

}
