package prirono;

public final class MovedListener
    extends ListenerBase
    implements DataListener
{
    final PendingQueue pending = new PendingQueue();

    final SegmentList incoming = new SegmentList();

    final MediaStream stream;

    final MoveHandler handler;

    final int streamId;
    final int streamFlags;

    final MoveNotifier notifier;

    /**
     * Starts at -1.
     */
    int index = -1;

    Mover mover;

    prirono.syncexec2.Handle handle;

    String name;

    final SegmentList outgoing = new SegmentList();

    final Runnable closeTask;

    private final Runnable closeHandler = new MovedCloseTask(this);

    boolean forwarding = true;

    boolean announced;

    boolean released;

    final String description;

    boolean keepListening = true;

    // The session's channels on the handler it was built from: reading turns on and off with
    // requested, writing flushes the queue to the handler. Set by the handler constructor.
    ThrottledTask readChannel;
    ThrottledTask writeChannel;

    // The tunnel's states, queued by its SendHeaderState.
    final prirono.collect.util.CircularArrayList sendQueue = new prirono.collect.util.CircularArrayList();

    // The provider the tunnel sends next; null while none waits.
    Provider head;

    // Wakes the socket the session is attached to; the socket adds its sync pass and removes it when it goes.
    final prirono.util.Listener socketHandler = new prirono.util.Listener();

    // Restarted when the session goes inactive.
    prirono.util.Timer idler;

    /**
     * Undoes the shutdown hook, listener and observer registrations and flags handler and notifier
     * as cancelled. The close handler stays registered.
     */
    private void detach()
    {
	stream.getShutdownHooks().remove(closeTask);
	stream.removeListener(this);
	stream.removeObserver((StreamObserver) notifier);
	handler.cancelled = true;
	notifier.cancelled = true;
    }

    /**
     * Queues the data under the lock and wakes the mover only while forwarding. The listener
     * removes itself after leaving the lock once forwarding has stopped. It always returns false.
     */
    @Override
    public boolean onData(prirono.util.ByteSpan ray, final boolean completely, prirono.util.OctoBuffer outgoingData)
    {
	synchronized (this)
	{
	    pending.enqueue(ray, completely, outgoingData);
	    keepListening = forwarding;
	    if (forwarding
		&& mover != null)
		mover.signal.release();
	}
	if (!keepListening)
	    stream.removeListener(this);
	return false;
    }

    MovedListener(final MediaStream target)
    {
	stream = target;
	streamId = target.getId();
	streamFlags = target.getFlags();
	// The listener is registered before handler and notifier are assigned.
	target.addListener(this);
	closeTask = prirono.util.Cancellers.closeTask
	    (target);
	stream.getShutdownHooks().add(closeTask);
	target.addCloseHandler(closeHandler);
	description = "moved " + target.toString();
	handler = new MovedStreamHandler(this);
	notifier = new MoveNotifier(this);
    }


    // A tunnel session built from the handler the tunnel moves away from (TunnelSession.attachTo):
    // it has no stream, and its channels work on the handler.
    MovedListener(final ConnectionHandler target)
    {
	stream = null;
	streamId = -1;
	streamFlags = 0;
	closeTask = null;
	description = "moved " + target.toString();
	handler = new MovedStreamHandler(this);
	notifier = new MoveNotifier(this);
	component = target;
	readChannel = new ReleaseTask3(this);
	writeChannel = new PollingTask(this);
    }

    static void callDetach(MovedListener listener) 
    {
	listener.detach();
    }

    // After an in-place move, wakes the threads waiting on the session's handler change.
    static void notifyMoved(MovedListener listener)
    {
	synchronized (listener)
	{
	    listener.handlerChanged.signalAll();
	}
    }

}
