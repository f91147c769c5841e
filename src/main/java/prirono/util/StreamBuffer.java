/*
 * attach builds one of four windows: the previous window if it still covers the block, the block's
 * own range, a copy into the internal buffer when under chunkSize bytes remain in the backing
 * array past the block's start, or the backing array to its end. consume measures how far the
 * caller moved the window and skips that many bytes in the source. Copied bytes that were not
 * consumed stay pending for the next attach.
 */
package prirono.util;

import java.nio.ByteBuffer;

import prirono.Assert;

/**
 * Shows a DataReader as a ByteBuffer. attach and consume must alternate, and both assert this.
 * The internal buffer holds two chunks so leftover bytes plus a refill fit.
 */
public final class StreamBuffer {
	private final byte[] buffer;
	private final int chunkSize;
	/**
	 * Count of copied bytes in buffer, starting at pendingStart, not yet consumed.
	 */
	private int pending;
	private int pendingStart;
	/**
	 * Window position at attach time, which consume subtracts to find how far the caller read.
	 */
	private int offset;
	private DataReader source;
	private ByteBuffer window;
	private boolean reading;

	public StreamBuffer(int chunkSize) {
		this.chunkSize = chunkSize;
		this.buffer = new byte[chunkSize * 2];
	}

	public ByteBuffer attach(DataReader block) {
		Assert.checkAssertion(block != null);
		Assert.checkAssertion(reading == false);
		reading = true;
		source = block;
		// The existing window may not hold more bytes than the new block.
		if (window != null && (block.length() < window.remaining()))
			throw new RuntimeException();
		// Reuse needs the window to hold at least a chunk or exactly the block's length; the loop
		// then asserts its bytes match the block's start.
		if (window != null
				&& ((window.remaining() >= chunkSize) || window.remaining() == block
						.length())) {
			for (int i = window.position(), j = 0; i < window.limit(); i++, j++)
				Assert.checkAssertion(window.get(i) == block.byteAt(j));
			offset = window.position();
		} else if (!block.hasRemaining()) {
			// A block reporting no remaining bytes is wrapped in place, without copying.
			window = ByteBuffer.wrap(block.toArray(), offset = block.startOffset(),
					block.length());
		} else if ((block.toArray().length - block.startOffset()) < chunkSize) {
			if (pending <= 0) {
				pending = pendingStart = 0;
			} else if (pendingStart > chunkSize) {
				System.arraycopy(buffer, pendingStart, buffer, 0, pending);
				pendingStart = 0;
			}

			// Tops pending up to at most chunkSize bytes: with 3 pending, a 10-byte block and
			// chunkSize 8, fill is 5, read from block offset 3.
			int fill = Math.min(chunkSize, block.length()) - pending;
			System.arraycopy(block.bytesRange(pending, fill), 0, buffer,
					pendingStart + pending, fill);

			pending += fill;
			window = ByteBuffer.wrap(buffer, offset = pendingStart, pending);
		} else
			window = ByteBuffer.wrap(block.toArray(), offset = block.startOffset(),
					block.toArray().length - block.startOffset());

		return window;
	}

	public int consume() {
		Assert.checkAssertion(reading);
		reading = false;
		int consumed = window.position() - offset;
		// Copied data advances pendingStart and shrinks pending; a direct window is dropped so the
		// next attach rebuilds it.
		if (pending > 0) {
			pendingStart += consumed;
			pending -= consumed;
		} else {
			window = null;
		}
		// The source advances by the same count, keeping it in step with the window.
		source.skipBytes(consumed);
		return consumed;
	}
}
