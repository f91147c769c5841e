/*
 * Computes a digest of length bytes into the front of a shared buffer through the subclass's
 * fillBuffer, then checks it against an expected digest read into the buffer's second half, which
 * is why the buffer holds at least twice length bytes.
 */
package prirono;

import prirono.util.ByteSink;
import prirono.util.ByteStream;
import prirono.util.HashBlock;

public abstract
class ChecksumBuffer extends BlockMessage implements HashBlock {
	protected final int capacity, length;
	protected byte[] buffer;
	
	@Override public abstract
	int fillBuffer(byte[] buffer, int offset);
	
	protected byte[] computeDigest() {
		fillBuffer(buffer, 0);
		return buffer;
	}
	
	// A copy of the digest alone, without the rest of the buffer.
	public final byte[] digest() {
		return java.util.Arrays.copyOf(computeDigest(), length);
	}
	
	// reads the expected digest behind the computed one and compares both.
	@Override public final
	boolean parseBody(ByteStream input) {
		boolean result = false;
		byte[] hash = computeDigest();
		// The expected digest goes to offset length, so the computed one stays intact, since hash
		// is the same array as buffer.
		int bytesRead = input.read4(buffer,
				length, length);
		if (bytesRead == length) {
			int errors = 0;
			// validate hash
			for (int i = 0; i < length; i++) {
				// Any differing byte leaves errors nonzero; a short read skips the loop and
				// returns false.
				errors |= hash[i] ^ (buffer[length + i]);
			}
			
			result = (errors == 0);
		}
		return result;
	}
	
	@Override public final
	void parseBody(ByteSink sink) {
		transferTo(sink);
	}
	
	@Override public final
	boolean isReady(ByteStream input) {
		return parseBody(input);
	}
	
	@Override public final
	int size() {
		return length;
	}
	
	@Override public final
	void copyTo(ByteSink sink) {
		if (length == capacity) {
			sink.write(this);
		} else {
			transferTo(sink);
		}
	}
	
	protected ChecksumBuffer(int capacity, int length) {
		this.capacity = capacity;
		this.length = length;
		Assert.checkAssertion(length > 0);
		if (capacity < length) {
			Assert.checkAssertion(false, capacity + " < " + length);
		}
		// Example: capacity 20 and length 16 give max(20, 32) = 32 bytes.
		buffer = new byte[java.lang.Math.max(capacity, length * 2)];
	}
	
	@Override public final
	int transferTo(ByteSink sink) {
		fillBuffer(buffer, 0);
		return sink.writeBytes(buffer, 0, length);
	}
	
}
