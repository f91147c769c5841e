/*
 * One round trip to a time server: the constructor opens a connection on the route and picks a
 * nonzero random nonce, and sendRequest takes the opened channel and fills an 8-byte request of a
 * fixed magic and the nonce. invoke, as the write handler, writes it and then switches to reading;
 * stop, as the read handler, collects the 24-byte reply, checks its magic and masked nonce, and
 * passes the send time, both server timestamps and the read start time to onTimeReceived. Failures
 * end the request with distinct shutdown codes.
 */
package prirono;

import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.SyncStatus;
import prirono.util.BufferEmptyException;
import prirono.util.ByteOrderUtil;
import prirono.util.OctoBuffer;

public final class TimeRequest extends TimeGetter2 implements Stoppable, Callback2 {
	@Override
	public void stop() {
		// startTime is set only on the first read callback of a reply, while the buffer is still
		// empty.
		if (this.buffer.isEmpty()) {
			this.startTime = this.component.currentTime();
		}
		try {
			// Reads only what is missing from 24 bytes, so a reply split over callbacks fills the
			// buffer exactly; e.g. with 10 bytes held, up to 14 are asked for.
			final int read = this.channel.readUpTo(this.buffer, 24 - this.buffer.size());
			// -1 means the stream ended before a full reply arrived.
			if (read == -1) {
				this.shutdownWithCode(40103);
			} else if (this.buffer.size() == 24) {
				// reply: magic, nonce xor mask, two server timestamps
				this.channel.removeReadHandler(this);
				final int magic = this.buffer.readInt2();
				// A wrong magic ends with 40104, the same code as a wrong nonce.
				if (magic != -1056149483) {
					Logger.logLevel((Object)(this.serverKey + ": Bad magic on return: " + magic), 12, "TimeGetter");
					this.shutdownWithCode(40104);
				} else {
					final int nonce1 = this.buffer.readInt2();
					// The server must echo the nonce XORed with a fixed mask; any other value is
					// rejected.
					if (nonce1 != (this.nonce ^ 0xC70C10C)) {
						Logger.logLevel((Object)(this.serverKey + ": Bad nonce on return: " + this.nonce + " -> " + nonce1), 12, "TimeGetter");
						this.shutdownWithCode(40104);
					} else {
						final long serverTime1 = this.buffer.readLong2();
						final long serverTime2 = this.buffer.readLong2();
						this.onTimeReceived(this.sentAt, serverTime1, serverTime2, this.startTime);
					}
				}
			}
		} catch (final BufferEmptyException e) {
			// A buffer running short while parsing ends the request with 40040.
			this.shutdownWithCode(40040);
		}
	}

	static void sendRequest(final TimeRequest request) {
		request.sendRequest();
	}

	private void sendRequest() {
		// The client task's result is used as the channel, so the connection must have finished
		// first.
		this.channel = this.clientTask.getResult();
		this.attachWatcher(this.channel);
		// The request is left in the buffer for invoke to write.
		this.buffer.writeInt(208716044);
		this.buffer.writeInt(this.nonce);
		this.channel.handleControl(2, Boolean.TRUE);
		this.channel.installWriteHandler(this);
	}

	@Override
	public void invoke() {
		// Set on every write callback, so it holds the time of the last partial write.
		this.sentAt = this.component.currentTime();
		this.channel.writeFrom(this.buffer);
		// Once the request is fully written, the emptied buffer is reused for the reply.
		if (this.buffer.isEmpty()) {
			this.channel.removeWriteHandler((Callback2)this);
			this.channel.installReadHandler(this);
		}
	}

	TimeRequest(final TimeSyncComponent owner, final ComponentRoute route, final ConnectionOptions options) {
		super(owner, route, options);
		// Sized for the 24-byte reply, which also fits the 8-byte request.
		this.buffer = new OctoBuffer(24);
		this.startTime = 0L;
		this.clientTask = route.open(this.component.getClockTimer(), options);
		this.attachWatcher(this.clientTask);
		// Draws again on zero, so the nonce is never 0.
		int n;
		do {
			n = ByteOrderUtil.random.nextInt();
		} while (n == 0);
		this.nonce = n;
	}

	@Override
	protected final void onInit() {
		// The connect check runs when the client task completes.
		this.clientTask.addCompletion(new TimeServerConnectCheck(this));
	}

	static boolean handleResult(final TimeRequest request, final ShutdownState event, final String label) {
		return request.takeOverStatus(event, label);
	}

	static Connection2 clientTaskOf(final TimeRequest request) {
		return request.clientTask;
	}

	static SyncStatus statusOf(final TimeRequest request) {
		return request.getStopReason();
	}

	private final OctoBuffer buffer;

	private PacketBase channel;

	private long sentAt;

	private long startTime;

	private final Connection2 clientTask;

	private final int nonce;
}
