/*
 * Wraps another DatagramSocketBase on a different component and forwards reads, writes, parsing,
 * handling and availability queries to it, reporting the delegate's endpoint as its own. openChild
 * schedules a ConnectTask3 on the target component and returns a FreshDatagramHandler at once.
 * attachTo then links a wrapper to that handler by setting a ConfigApplier as the delegate's
 * listener and scheduling a CompletionRunner on this component. The static helpers give
 * same-package tasks access to the delegate, status tasks and shutdown.
 */
package prirono;

import prirono.syncexec2.Status;
import prirono.syncexec2.StatusFactory;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;
import prirono.util.TaskFactory;

public final class ChildSocket extends DatagramSocketBase {
	public static FreshDatagramHandler openChild(final NetContext source, final NetContext target, final ConnectionOptions options, final AbstractStreamFactory endpoint) {
		final FreshDatagramHandler handler = new FreshDatagramHandler(source, endpoint);
		// If the target component rejects the task, the handler is failed with 40045 right away;
		// it is returned on both paths.
		if (!target.component.scheduleMT(new ConnectTask3(endpoint, target, options, source, handler))) {
			handler.fail(40045);
		}
		return handler;
	}

	private void attachTo(final FreshDatagramHandler handler) {
		this.delegate.setListener(this.resultListener);
		Status status;
		// A delegate that has already finished gives a null status; otherwise a status named
		// "xcomponent socket" is built from it.
		if (this.delegate.isDone()) {
			status = null;
		} else {
			status = StatusFactory.fromContextNamed(this.delegate, "xcomponent socket");
		}
		if (this.component.scheduleMT(new CompletionRunner(this, status, handler))) {
			// Only when the delegate had already finished is a SocketThreadStarter added as its
			// completion.
			if (status == null) {
				this.delegate.addCompletion(new SocketThreadStarter(this));
			}
		} else {
			// If this component rejects the runner, the delegate is asked to shut down instead.
			this.delegate.requestShutdown();
		}
	}

	@Override
	public int getAvailable(final long timeout) {
		return this.delegate.getAvailable(timeout);
	}

	private ChildSocket(final SyncTSComponent component, final DatagramSocketBase delegate) {
		// The endpoint comes from the delegate, both for the superclass and for the field that
		// getEndpoint2 returns.
		super(component, delegate.getEndpoint2());
		this.delegate = delegate;
		this.endpoint = delegate.getEndpoint2();
	}

	@Override
	protected void onPrepare() {
		// The registry stop task for the delegate goes to the delegate's own component, not to
		// this one.
		this.delegate.component.scheduleMT(TaskFactory.createRegistryStopTask(this.delegate));
	}

	@Override
	public DatagramSocketBase create(final SyncTSComponent component, final ResultListener listener) {
		// This wrapper creates no sockets; callers get null.
		return null;
	}

	/**
	 * Set as the delegate's listener by attachTo.
	 */
	private final ResultListener resultListener = new ConfigApplier(this);

	private final DatagramSocketBase delegate;

	@Override
	public AbstractStreamFactory getEndpoint2() {
		return this.endpoint;
	}

	@Override
	public boolean receiveInto(final Datagram datagram, final OctoBuffer cb, final int ignored, final AbstractStreamFactory from) {
		return this.delegate.receiveInto(datagram, cb, ignored, from);
	}

	@Override
	protected int write(final OctoBuffer cb, final int ignored, final Object context) {
		return this.delegate.write(cb, ignored, context);
	}

	@Override
	public ConfigElement getEndpoint() {
		// Returns the same object as getEndpoint2, the delegate's endpoint.
		return this.getEndpoint2();
	}

	ChildSocket(final SyncTSComponent component, final DatagramSocketBase delegate, final ChildSocket child) {
		this(component, delegate);
	}

	static void attachTo(final ChildSocket socket, final FreshDatagramHandler handler) {
		socket.attachTo(handler);
	}

	static DatagramSocketBase delegateOf(final ChildSocket socket) {
		return socket.delegate;
	}

	private final AbstractStreamFactory endpoint;

	static Runnable createStatusTask(final ChildSocket socket, final Status status) {
		return socket.createRunnableFor(status);
	}

	static boolean applyStatus(final ChildSocket socket, final Status status) {
		return socket.shutdownWith(status);
	}

	@Override
	protected AbstractStreamFactory parse(final OctoBuffer cb, final int ignored, final Object context) {
		return this.delegate.parse(cb, ignored, context);
	}

	@Override
	protected boolean handle(final AbstractStreamFactory from, final OctoBuffer cb, final int ignored, final Object context) {
		return this.delegate.handle(from, cb, ignored, context);
	}

}
