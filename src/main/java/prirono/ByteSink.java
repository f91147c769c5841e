/*
 * Declares a typed sink of known length that writes into a ByteArrayBuffer, given a maximum
 * priority.
 */
package prirono;

public interface ByteSink {
	public short getType();

	public int getLength();

	public int write(prirono.util.ByteArrayBuffer buffer, long maxPriority);
	
}
