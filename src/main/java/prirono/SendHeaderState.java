package prirono;

/** Queues the state of the tunnel session and either continues with the
 * next head or signals that the session is idle.
 */
public final class SendHeaderState extends ThrottledTask {
	final TunnelSession owner;
	boolean done;

	/** {@inheritDoc} */
	@Override
	void prepare() {}

	/** {@inheritDoc} */
	@Override
	void execute() {
		// The state is queued before anything else, so it is sent even when the session then goes
		// idle.
		TunnelSession.sessionOf(owner).sendQueue.add(owner.getStatusCode());
		// The head is checked here, but finish reads it again when it moves on.
		done = TunnelSession.sessionOf(owner).head != null;
		if (owner.pending == null) {
			TunnelSession.sessionOf(owner).active = false;
			TunnelSession.sessionOf(owner).idler.reset();
		}
	}

	/** {@inheritDoc} */
	@Override
	void finish() {
		if (done)
			TunnelSession.assignHead(owner, TunnelSession.sessionOf(owner).head);
		else
			owner.signalIdle();
	}

	SendHeaderState(TunnelSession x) {
		super(x, TunnelSession.sessionOf(x));
		owner = x;
	}
}
