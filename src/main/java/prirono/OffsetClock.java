/*
 * Adds a fixed offset to system milliseconds; by default the offset is random, masked into 0 to
 * 2^58 - 1.
 */
package prirono;

import prirono.util.MathUtils;

public final class OffsetClock implements TimeSource3
{
  public final long offset;

  public OffsetClock()
  {
    this(MathUtils.nextLong() & (1L << 58) - 1);
  }

  public OffsetClock(final long newOffset)
  {
    offset = newOffset;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long currentTimeMillis()
  {
    return SystemClock4.getMillis() + offset;
  }
}
