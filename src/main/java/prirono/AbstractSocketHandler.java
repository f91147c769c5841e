/*
 * Base for components that wait on ScheduledConnection sockets and react once each is ready or
 * shut down. attach adds the socket as a child task and hands it a DeferredAttach, which later
 * calls resolve and passes the outcome to handleResult. attachOrFail checks right away and sends
 * the outcome through dispatch instead. A shut-down socket yields a Status that shuts this handler
 * down. A ready socket yields null, which can forward the socket's endpoint to onAttached and then
 * starts the handler if it is idle.
 */
package prirono;

import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusFactory;
import prirono.syncexec2.StatusMessages;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.ValueSource;

/**
 * Superclass for processes that asynchronously wait on a collection of
 * sockets.
 */
public abstract class AbstractSocketHandler extends
        DeferredRunnableComponent {

    protected AbstractSocketHandler(final SyncTSComponent currentThread) {
        super(currentThread);
    }

	/**
	 * The result is not handled in the caller's frame; a DispatchTask4 carrying it is posted to
	 * the component with scheduleMT.
	 */
	private void dispatch(final Status f, final ConfigElement d) {
		this.component.scheduleMT(new DispatchTask4(this, f, d));
}

	public final void attach(final ScheduledConnection socket,
            final String shutdownInstant, final boolean required1) {
		addChildTask(socket);
		final DeferredAttach dc = new DeferredAttach(this, socket,
		        shutdownInstant, required1);
		socket.schedule(dc);
		socket.runOrDefer(dc);
	}

	public final void attachAll(final ScheduledConnection[] sockets,
            final Runnable next) {
		final DependentTaskRunner rt = new DependentTaskRunner(this, sockets,
		        next);
		for (final ScheduledConnection socket : sockets) {
			attachWatcher(socket);
			socket.schedule(rt);
		}
	}

	/**
	 * When the socket is neither shut down nor ready, resolve throws NotReadyException, which is
	 * swallowed here, so nothing is dispatched and nothing is retried.
	 */
	public final void attachOrFail(final ScheduledConnection s, final String name,
            final ConfigElement r1) {
		try {
			dispatch(resolve(s, name), r1);
		} catch (NotReadyException ignored) {
		}
	}

	public final void attachSimple(final ScheduledConnection s, final String name) {
		this.attachOrFail(s, name, null);
	}

	public final void complete(final Status result) {
		dispatch(result, null);
	}

	public final void failWith(final Status f) {
	    // Walks the ValueSource chain starting at f. If any link is a ListeningEndpoint, f is used
	    // unchanged, so it is not wrapped twice; otherwise it is wrapped in a new
	    // ListeningEndpoint.
	    for (Object f1 = f; f1 instanceof ValueSource; f1 = ((ValueSource) f1).getValue()) {
	        if (f1 instanceof ListeningEndpoint) {
	            shutdownWith(f);
	            return;
	        }
	    }
        shutdownWith(new ListeningEndpoint(this, f));
	}

	public final void failWithMessage(final int code, final String message) {
		shutdownWith(new ListeningEndpoint(this, code, message));
	}

	@Override
	public abstract ConfigElement getEndpoint();

	static void handleStatic(final AbstractSocketHandler this1,
            final Status result,
            final ConfigElement forward) {
		this1.handleResult(result, forward);
	}

	private void handleResult(final Status result1,
            final ConfigElement forward1) {
	    // A non-null status shuts down. A null status starts the handler only while it is not yet
	    // ready, and a null status on a ready handler does nothing.
	    if (result1!=null) {
			    shutdownWith(result1);
		} else if (!isReady()) {
			if (forward1 != null) {
				onAttached(forward1);
            }
			startIfIdle();
        }
    }

    private static Status resolve(final ScheduledConnection s,
            final String name)
            throws NotReadyException {
        Status cqv;
		// There are three outcomes: shut down gives a named status, ready gives null, and anything
		// else throws NotReadyException.
		if (s.isShutdown()) {
			cqv = StatusFactory.fromContextNamed(s, name);
		} else {
			cqv = null;
		    if (!s.isReady()) {
		        throw new NotReadyException();
		    }
		}
		return cqv;
	}

	static Status resolveStatic(final ScheduledConnection s,
            final String name)
            throws NotReadyException {
		return resolve(s, name);
	}

	public final void setResult(final ShutdownState submitted,
            final String name) {
		failWith(StatusFactory.fromContextNamed(submitted, name));
    }

    protected void onAttached(final ConfigElement forward) {
        // Default action is to do nothing
    }

    public final void fail(final int code) {
        failWithMessage(code, StatusMessages.describe(code));
    }
}
