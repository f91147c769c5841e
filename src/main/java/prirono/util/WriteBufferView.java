package prirono.util;

import java.nio.ByteBuffer;

import prirono.Assert;

/**
 * Lets a ByteBuffer writer such as an SSLEngine append to an OctoBuffer. open hands out a window
 * of the given size; close appends what was written into it. open and close must alternate.
 */
public final class WriteBufferView {
	private final byte[] window;
	private ByteBuffer current;
	private OctoBuffer target;

	public WriteBufferView(int size) {
		window = new byte[size];
	}

	public ByteBuffer open(OctoBuffer buffer) {
		Assert.checkAssertion(target == null);
		target = buffer;
		current = ByteBuffer.wrap(window);
		return current;
	}

	public int close() {
		Assert.checkAssertion(target != null);
		int written = target.writeBytes(window, 0, current.position());
		target = null;
		current = null;
		return written;
	}
}
