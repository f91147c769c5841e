package prirono;

import prirono.syncexec2.SampledComponent;
import prirono.syncexec2.ShutdownEndpoint;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A connection that delivers its created {@link PacketBase} result to
 * {@link OptionsMarker} handlers.
 */
public class Connection2 extends ConnectingSocket implements
		OptionsMarker, prirono.syncexec2.Listener {

	/* Buffered data that is passed on to the result. */
	private DataReader buffer;

	/* The result of this connection. */
	private PacketBase pendingResult;

	/**
	 * Create a new connection.
	 * 
	 * @param ns
	 *            The network context that this connection is created in.
	 * @param owner
	 *            The route that owns this connection.
	 */
	public Connection2(NetContext ns, ComponentRoute owner) {
		super(ns, owner);
	}

	public Connection2(NetContext ns, ComponentRoute owner,
			DataReader buffer) {
		super(ns, owner);
		this.buffer = buffer;
	}

	static void forwardTo(Connection2 this1, ShutdownEndpoint selected) {
		this1.forwardTo(selected);
	}

	public final ComponentRoute getOwner() {
		return (ComponentRoute) peer;
	}

	// The route that owns this connection from now on.
	public final void setRoute(ComponentRoute route) {
		peer = route;
	}

	static ConfigElement getOwnerOf(Connection2 this1) {
		return this1.peer;
	}

	/** Ties child to this connection under the given name: it shuts down with it, and this waits for it. */
	public final boolean attach(prirono.syncexec2.Operation child, String name) {
		scheduleChildShutdown(child, true, 0, false, name);
		return waitForChild(child);
	}

	/** Undoes attach: this connection no longer waits for child. */
	public final boolean unregister(prirono.syncexec2.Operation child) {
		return unregisterChild(child);
	}

	public static Connection2 create(NetContext ns, ComponentRoute owner,
			int status) {
		Connection2 connection2 = new Connection2(ns, owner);
		connection2.fail(status);
		return connection2;
	}

	/**
	 * Check if this object has completed and deliver the result if it is
	 * available.
	 * 
	 * @param cx
	 *            The object to receive the deliver the result to.
	 */
	public final void deliverResult(OptionsMarker cx) {
		// Three cases: a finished result is given at once, a shut-down connection gives a
		// NullChannel with its stop status, and otherwise the delivery is retried by a scheduled
		// task.
		if (isDone()) {
			cx.handle(null, pendingResult);
		} else if (isShutdown()) {
			cx.handle(null, new NullChannel(context.component, getStopReason()));
		} else {
			addCompletion(new RunCxTask(this, cx));
		}
	}

	// The handler's status is logged; the outcome itself comes from handleResult or reportFailure.
	public final void report(prirono.syncexec2.Status status) {
		Logger.logLevel((Object)("connect status " + status), 15, "socksys");
	}

	public final PacketBase getResult() {
		return pendingResult;
	}

	static void setResult(Connection2 connection, PacketBase xx) {
		connection.pendingResult = xx;
	}

	static PacketBase getResultOf(Connection2 this1) {
		return this1.pendingResult;
	}

	public final void handleResult(PacketBase result) {
		/* Push the buffered data to result. */
		if (buffer != null) {
			// Drains until the buffer is empty or the result takes no more bytes.
			while (buffer.isEmpty() == false && result.writeFrom(buffer) > 0) {
				/* Keep copying. */
			}
			// When data remains and the result can still take more, a separate component passes it
			// on; pendingResult is not set on this path.
			if (buffer.isEmpty() == false
					&& result.isActive()) {
				/* Let a separate component pass on the rest of the data. */
				SampledComponent comp = new SampledComponent(result,
						buffer);
				comp.start();
				comp.addCompletion(new PipelineConnector(this, comp, result));
				return;
			}
		}
		pendingResult = result;
		// pendingResult is set before forwarding, so deliverResult() can see it once done.
		forwardTo((ShutdownEndpoint) result);
	}

	// As a Listener (ConnectionIterator hands connections to a TimeoutOperation), posted work runs
	// once the connection completes.
	public final boolean post(Runnable r) { return addCompletion(r); }

	public final boolean tryPost(Runnable r) { return addCompletion(r); }

	public final boolean removeRunnable(Runnable r) { return removeCompletion(r); }

	public final boolean hasShutdown() { return isShutdown(); }

	public final void dispatch(prirono.syncexec2.SyncStatus code) { register(code); }

	public final void requestStop() { register(prirono.syncexec2.SyncStatus.STOP_CALLED); }

	@Override
	public final void handle(OctoBuffer data, PacketBase xx) {
		// Only a created result is expected here, never data.
		Assert.checkAssertion(data == null);
		// A result with remaining capacity gets the buffered data first; otherwise the connection
		// finishes at once.
		if (xx.isActive()) {
			handleResult(xx);
		} else {
			pendingResult = xx;
			forwardTo(xx);
		}
	}
}
