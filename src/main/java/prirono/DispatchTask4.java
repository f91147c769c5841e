package prirono;

import prirono.syncexec2.Status;

/**
 * Deferred call passing session, status and message to Session.handleStatic.
 */
public class DispatchTask4 implements Runnable {
	@Override
	public void run() {
		Session.handleStatic(this.session, this.status, this.message);
	}

	final Session session;

	private final Status status;

	private final Message2 message;
	DispatchTask4(final Session session, final Status status, final Message2 message) {
		super();
		this.session = session;
		this.status = status;
		this.message = message;
	}

}
