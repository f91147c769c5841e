package prirono;

import prirono.util.ByteArrayBuffer;

/**
 * A class that ignores all data written into it.
 */
public final class NullUdpSink implements ByteSink {

	/**
	 * @see prirono.ByteSink#getType()
	 */
	@Override
	public final short getType()
	{
		// Type and length are both 0.
		return 0;
	}

	/**
	 * @see prirono.ByteSink#getLength()
	 */
	@Override
	public final int getLength()
	{
		return 0;
	}

	@Override
	public final int write(ByteArrayBuffer data, long timestamp)
	{
		// Data is dropped and 0 is reported as written.
		return 0;
	}
}
