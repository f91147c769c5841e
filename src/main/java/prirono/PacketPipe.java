package prirono;

import prirono.syncexec2.ScheduledAction;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/** One end of an in-process packet pipe.
 */
public final class PacketPipe extends BufferedPacketSocket
	implements ConnectionHandler, HasSource
{
	private PacketPipe peer;
	private final SendQueue queue3 = new SendQueue();
	private final ScheduledAction handler =
		new ProtocolTask(this, this);
	private ConnectionCallback source;

	/** {@inheritDoc} */
	@Override
	public boolean send(DataReader msg, boolean an, OctoBuffer buf2) {
		boolean yes = false;
		// If the peer is shut down, nothing is queued and false is returned.
		if (!peer.isShutdown()) {
			// Schedule reading of the other end of the pipe.
			peer.handler.schedule();
			// Without buf2, a slice of msg is queued with the flag forced true, and the result
			// stays false.
			if (buf2 == null) {
				buf2 = msg.readSlice(0);
				peer.queue3.enqueue(buf2, true, buf2);
			} else
				yes = peer.queue3.enqueue(buf2, an, buf2);
		}
		return yes;
	}

	/** {@inheritDoc} */
	@Override
	protected void updateHandler() {
		handler.schedule();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPrepare() {
		// The peer dispatches with this end before the base preparation runs.
		this.peer.takeOverStatus(this, "pipepeer");
		super.onPrepare();
	}

	/** The callback receives this end's queued data, which waits while none is set. */
	@Override
	public void onAdd(ConnectionCallback callback) {
		source = callback;
		handler.schedule();
	}

	@Override
	public void onRemove(ConnectionCallback callback) {
		if (source == callback) source = null;
	}

	@Override
	public ConnectionCallback getSource() {
		return source;
	}

	/** Room while this end holds fewer items than its maximum count. */
	private boolean hasRoom() {
		return queue3.size() < getMaxCount();
	}

	static PacketPipe getPeer(PacketPipe t) { return t.peer; }
	static SendQueue getQueue(PacketPipe t) { return t.queue3; }
	static void closePipe(PacketPipe t) { t.drainQueue(); }

	/** {@inheritDoc} */
	@Override
	public Object get(int kind, Object v) {
		return null;
	}

	@Override
	public int getMaxCount() {
		return 10000;
	}

	/** {@inheritDoc} */
	@Override
	public int getMinSize() {
		return 0;
	}

	@Override
	public boolean isWritable() {
		// Ready only while the peer holds fewer than 10 queued items and this end has room.
		return peer.queue3.size() < 10
			&& hasRoom();
	}

	/** {@inheritDoc}*/
	@Override
	public int getPendingCount() {
		// This end's sends land in the peer's queue, so that queue is the size reported.
		return peer.queue3.size();
	}

	/** {@inheritDoc} */
	@Override
	public void onMessage(String err) {
		Logger.logLevel((Object) (this + " shuts down with an error: "
			+ err), 15, "socksys");
		closeWithReason(40104, err);
	}

	@Override
	public void reject(String reason) {
		onMessage(reason);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "packet pipe " + localEnd + " <-> " + remoteEnd;
	}

	private PacketPipe(SyncTSComponent owner,
			TransportFactory h, TransportFactory i)
	{
		super(owner, h, i);
	}

	/** Returns the two connected ends of a new pipe.
	 * @param serv the component group the ends belong to.
	 */
	public static ConnectionHandler[]
			createPair(SyncTSComponent serv, TransportFactory h, TransportFactory i)
	{
		PacketPipe[] pair = new PacketPipe[2];
		pair[0] = new PacketPipe(serv, h, i);
		// The second end gets the two factories in swapped order.
		pair[1] = new PacketPipe(serv, i, h);

		// peer is null until this point, so neither end works before createPair returns.
		pair[0].peer = pair[1];
		pair[1].peer = pair[0];

		return pair;
	}
}
