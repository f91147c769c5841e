/*
 * Stream socket built from two HTTP channels, an HttpReadChannel for incoming data and an
 * HttpWriteChannel2 for outgoing, both watched and started in the constructor. Reads and writes go
 * straight to the matching channel, read-handler changes pause or resume the read side, and a
 * received or sent FIN stops the matching side. A ChannelDrainer action is scheduled on each
 * handler update and once when the stream completes.
 */
package prirono;

import prirono.syncexec2.ScheduledAction;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class HttpStream extends AbstractSyncSocket {
	private void onFinReceived() {
		Logger.logLevel((Object)("Fin received from " + this.getInputStream()), 20, "httpstream");
		// The read side is registered as a task before its stop is requested, the same order
		// onFinSent uses for the write side.
		this.registerTask(this.inputSide);
		this.inputSide.requestStop();
	}

	@Override
	public ComponentRoute getOutputStream() {
		return this.localAddr;
	}

	static HttpReadChannel inputSideOf(final HttpStream stream) {
		return stream.inputSide;
	}

	@Override
	public Object handleControl(final int optId, final Object value) {
		// No control option is handled; every call returns null.
		return null;
	}

	@Override
	public void removeReadHandler(final Stoppable action) {
		super.removeReadHandler(action);
		// Paired with installReadHandler, which resumes the read side, so reading follows whether
		// a handler is installed.
		this.inputSide.pauseReading();
	}

	@Override
	public int available() {
		// Reports 32768 whatever the state of the channels.
		return 32768;
	}

	private void onFinSent() {
		Logger.logLevel((Object)("Fin successfully sent to " + this.getInputStream()), 20, "httpstream");
		this.registerTask(this.outputSide);
		this.outputSide.requestStop();
	}

	static ProtocolHeader headerOf(final HttpStream stream) {
		return stream.header;
	}

	/**
	 * The protocol version of the stream header; version 1 answers with no content.
	 */
	static int statusOf(final HttpStream stream) {
		return ProtocolHeader.versionOf(stream.header);
	}

	@Override
	public void installReadHandler(final Stoppable action) {
		super.installReadHandler(action);
		this.inputSide.resumeReading();
	}

	@Override
	protected void onShutdown() {
		// Shutdown marks only the write side ready; the read side is not touched here.
		this.outputSide.markReady();
	}

	@Override
	protected void updateHandler() {
		this.drainAction.schedule();
	}

	static void onFinSent(final HttpStream stream) {
		stream.onFinSent();
	}

	/**
	 * Releases the read side after an empty message, so it takes the next request.
	 */
	static void release(final HttpStream stream) {
		HttpReadChannel.releaseMessage(stream.inputSide);
	}

	static int nonceOf(final HttpStream stream) {
		return stream.nonce;
	}

	@Override
	public String toString() {
		// getOutputStream returns the local address and getInputStream the remote one, so the text
		// reads local <-> remote.
		return "HTTP stream socket " + this.getOutputStream() + " <-> " + this.getInputStream();
	}

	@Override
	public int readUpTo(final OctoBuffer cb, final int ignored) {
		return this.inputSide.read(cb, ignored);
	}

	static HttpWriteChannel2 outputSideOf(final HttpStream stream) {
		return stream.outputSide;
	}

	static void onFinReceived(final HttpStream stream) {
		stream.onFinReceived();
	}

	@Override
	public int writeFromLimit(final DataReader cb, final int ignored) {
		return this.outputSide.write(cb, ignored);
	}

	/**
	 * Scheduled by updateHandler and, wrapped once, as a completion of the stream.
	 */
	private final ScheduledAction drainAction = new ChannelDrainer(this, this);
	@Override
	public ComponentRoute getInputStream() {
		return this.remoteAddr;
	}

	public HttpStream(final SyncTSComponent component, HttpStreamProtocol local, HttpStreamProtocol remote,
			final NetContext connection, final HttpAddress httpUri, 
			final DataReader encoder, final boolean canBeRetried, final int info,
			final int readBufCapacity) {
		super(component);
		this.localAddr = local;
		this.remoteAddr = remote;
		this.nonce = info;
		// The header takes the same info value kept as nonce, plus the read buffer capacity;
		// statusOf reads its version.
		this.header = new ProtocolHeader(info, readBufCapacity);
		this.inputSide = new HttpReadChannel(this, component, connection, httpUri, encoder);
		// Each channel is attached as watched before it is started, read side first.
		this.attachWatcher(this.inputSide);
		this.inputSide.start();
		this.outputSide = new HttpWriteChannel2(this, component, connection, httpUri);
		this.attachWatcher(this.outputSide);
		this.outputSide.start();
		this.addCompletion(this.getComponent().wrapOnce(this.drainAction));
	}

	private final HttpStreamProtocol localAddr;

	private final HttpStreamProtocol remoteAddr;

	private int nonce;

	private ProtocolHeader header;

	private final HttpReadChannel inputSide;

	private final HttpWriteChannel2 outputSide;

}
