/*
 * Holds bytes to send and a next handler: each packet either passes a shutdown on to the next
 * handler or gets a reply buffer and a HandshakeTask3 started on it. Readiness is answered by
 * ReceiverTransport.isReadyFor on the next handler.
 */
package prirono;

import prirono.util.OctoBuffer;

public final class ByteArraySource implements OptionsMarker, ReadyCheck {

	public ByteArraySource(final byte[] bytesToSend, final String name, final OptionsMarker next) {
		this.source = bytesToSend;
		this.name = name;
		this.next = next;
	}

	@Override
	public void handle(final OctoBuffer cb, final PacketBase packet) {
		// Shutdown packets skip sending and hand a null buffer to the next handler.
		if (packet.isShutdown()) {
			this.next.handle(null, packet);
			return;
		}
		// A fresh buffer needs room for the larger of offset and length plus the whole source;
		// e.g. offset 4, length 10 and 20 source bytes give 30.
		final int expectedReplyLength = Math.max(this.offset, this.length);
		OctoBuffer replyBuffer = cb;
		if (replyBuffer == null) {
			replyBuffer = new OctoBuffer(expectedReplyLength + this.source.length);
		} else if (!this.reuseBuffer) {
			replyBuffer.reset();
		}
		new HandshakeTask3(this, replyBuffer, packet).start();
	}

	static OptionsMarker nextOf(final ByteArraySource source) {
		return source.next;
	}

	static byte[] sourceOf(final ByteArraySource source) {
		return source.source;
	}

	static String nameOf(final ByteArraySource source) {
		return source.name;
	}

	public byte[] data;

	public boolean complete = true;

	public boolean reuseBuffer = false;

	public int offset = 0;

	public int length = 0;

	private final byte[] source;

	private final String name;

	private final OptionsMarker next;

	@Override
	public boolean isReady3() {
		return ReceiverTransport.isReadyFor(this.next);
	}

}
