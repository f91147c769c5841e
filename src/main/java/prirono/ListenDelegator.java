package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * A listener that resolves a delegate listener from a transport and passes
 * its events on.
 */
public final class ListenDelegator extends SocketListener {

	Listener2 delegate;

	final TransportFactory transport;

	private final Runnable onClosed = new StatusReportTask(this);

	private final EventListener listener = new AcceptMover(this);

	private final SyncTSComponent component3;

	/**
	 * Create a new ListenDelegator.
	 * 
	 * @param transport
	 *            The transport that resolves the delegate.
	 * @param ns
	 *            The network context of this listener.
	 * @param component
	 *            The component that runs the delegate.
	 */
	ListenDelegator(TransportFactory transport, NetContext ns,
			SyncTSComponent component) {
		// When the component is not running, the listener fails with 40045 but is still
		// constructed.
		super(ns.component, transport);
		this.transport = transport;
		component3 = component;
		if (!component.scheduleMT(new FlushTask2(this))) {
			Logger.logLevel("Listen at " + transport + " failed because "
					+ component + " is shut down", 12, "socksys");
			fail(40045);
		}
	}

	static void start(ListenDelegator s) {
		s.attach();
	}

	private void attach() {
		// delegate stays null until start() runs attach().
		delegate = transport.createBasic(component3.getClockTimer());
		// A delegator must not resolve to another delegator, or events would only be handed on
		// again.
		Assert.checkAssertion(!(delegate instanceof ListenDelegator));
		// The delegate's close and accept events are passed on through these two handlers.
		delegate.runOrDefer(onClosed);
		delegate.setListener(listener);
	}

	@Override
	public String toString() {
		return "ListenDelegator(" + transport + ") in " + component;
	}

	@Override
	protected void onPrepare() {
		// The result of scheduleMT is ignored here.
		component3.scheduleMT(new FlushTask3(this));
	}
}
