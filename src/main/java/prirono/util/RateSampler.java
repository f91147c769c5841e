package prirono.util;

import prirono.Assert;
import prirono.TimeSource3;

/**
 * A RateSampler samples a value over a time window which is split into buckets. Depending on the
 * operations it was created with, it tracks the sum, the number of samples, the min, the max,
 * the average and the rate of the values recorded in the window.
 * <p/>
 * When time moves past the end of a bucket, the next bucket is cleared and starts counting.
 * <p/>
 * RateSampler is not synchronized, thread safety is the responsibility of the caller!
 */
public final class RateSampler {
  // Fields shared between buckets.
  private final TimeSource3 clock;
  private final long[] sumBuckets;
  private final long[] sampleBuckets;
  private final long[] minBuckets;
  private final long[] maxBuckets;

  /**
   * The operation bitmask after the constructor has added any implied operations.
   */
  private final int types;

  private final int bucketCount;
  private final long bucketSpan;
  private final long window;
  // Time of the last recorded sample.
  private long lastTime;
  // Start time of the current bucket.
  private long windowStart = Long.MIN_VALUE;
  private int index = 0; // index of the bucket currently at windowStart time.
  private long sum = 0;
  private long samples = 0;
  private long firstTime = Long.MAX_VALUE;
  /**
   * Returned by getMin, getMax and getAverage when there is nothing to report.
   */
  private long noValue = -1;

  /**
   * Advances the sampler to the given time, clearing the buckets that have fallen out of the window.
   */
  public final void advance(final long currentTime) {
    int localIndex = 0;
    // The loop runs at most bucketCount times, so even a long jump clears each bucket only once.
    while (localIndex < bucketCount && currentTime >= windowStart + bucketSpan) {
      // Each bucket's old contents leave the running totals before the bucket is reused.
      index = wrapIndex(index + 1);
      if ((types & OPERATION_SUM) != 0) {
        sum -= sumBuckets[index];
        sumBuckets[index] = 0;
      }
      if ((types & OPERATION_SAMPLES) != 0) {
        samples -= sampleBuckets[index];
        sampleBuckets[index] = 0;
      }
      if ((types & OPERATION_MIN) != 0) {
        // These sentinels are replaced by any recorded value.
        minBuckets[index] = Long.MAX_VALUE;
      }
      if ((types & OPERATION_MAX) != 0) {
        maxBuckets[index] = Long.MIN_VALUE;
      }
      windowStart += bucketSpan;
      localIndex++;
    }
    // Every bucket has been cleared, so the window restarts at currentTime instead of stepping
    // through the gap, and the totals must be zero by now.
    if (localIndex == bucketCount) {
      // We wrapped around.
      windowStart = currentTime;
      if (sum != 0 || samples != 0) {
        Assert.checkAssertion(false, "Sum:" + sum + " Samples:" + samples + " types:" + types);
      }
    }
  }

  public final long getMax(final long currentTime) {
    if ((types & OPERATION_MAX) == 0) {// Request for information not in question.
      Assert.checkAssertion(false, "Type is not max: " + types);
    }

    advance(currentTime);

    long max = Long.MIN_VALUE;
    for (int i = 0; i < bucketCount; i++) {
      if (maxBuckets[i] > max) {
        max = maxBuckets[i];
      }
    }
    // The scan includes buckets still holding the sentinel. If all of them do, noValue is
    // returned.
    return max == Long.MIN_VALUE ? noValue : max;
  }


  /**
   * Creates a RateSampler with the default number of buckets.
   *
   * @param clock      The source used to get information about time.
   * @param operations Which operations to track. OPERATION_RATE and OPERATION_AVERAGE
   *                   track the sum as well (both use the sum); OPERATION_AVERAGE also tracks samples.
   * @param span       The time which everything is counted over.
   */
  public RateSampler(final TimeSource3 clock, final int operations, final long span) {
    this(clock, operations, span, DEFAULT_BUCKET_COUNT);
  }

  public RateSampler(final TimeSource3 clock, final int o, final long span, final int buckets) {
    Assert.requireNonNull(clock);
    this.clock = clock;
    int operations = o;
    // Average is derived from the sum and sample count, and rate from the sum, so their arrays are
    // always allocated.
    if ((operations & OPERATION_AVERAGE) != 0) {
      operations |= OPERATION_SUM | OPERATION_SAMPLES;
    }
    if ((operations & OPERATION_RATE) != 0) {
      operations |= OPERATION_SUM;
    }
    if ((operations & OPERATION_SUM) != 0) {
      sumBuckets = new long[buckets];
    } else {
      sumBuckets = null;
    }
    if ((operations & OPERATION_SAMPLES) != 0) {
      sampleBuckets = new long[buckets];
    } else {
      sampleBuckets = null;
    }
    if ((operations & OPERATION_MIN) != 0) {
      minBuckets = new long[buckets];
    } else {
      minBuckets = null;
    }
    if ((operations & OPERATION_MAX) != 0) {
      maxBuckets = new long[buckets];
    } else {
      maxBuckets = null;
    }
    this.types = operations;
    this.bucketCount = buckets;
    // This rounds up so the buckets cover at least the whole span. For example, span 1000 over 16
    // buckets gives 63. buckets must be positive.
    this.bucketSpan = span / buckets + (span % buckets != 0 ? 1 : 0);
    this.window = span;
    // Starting from Long.MIN_VALUE, this pass cycles through every bucket, so the min and max
    // arrays start at their sentinels rather than 0, and windowStart becomes 0.
    advance(0);
  }

  public final void reset() {
    // Long.MIN_VALUE forces the next advance to clear every bucket.
    windowStart = Long.MIN_VALUE;
    firstTime = Long.MAX_VALUE;
    advance(0);
  }

  public final long getSamples(final long currentTime) {
    if ((types & OPERATION_SAMPLES) == 0) {// Request for information not in question.
      Assert.checkAssertion(false, "Type is not samples: " + types);
    }
    advance(currentTime);
    return samples;
  }

  @Override
  public final String toString() {
    CharArray stb = new CharArray(64);
    final long currentTime = clock.currentTimeMillis();
    stb.appendString("RateSampler(");
    if ((types & OPERATION_RATE) != 0) {
      stb.appendString("rate").appendChar('=').appendLong(rateSince(currentTime)).appendChar(',');
    }
    if ((types & OPERATION_AVERAGE) != 0) {
      stb.appendString("average").appendChar('=').appendLong(getAverage(currentTime)).appendChar(',');
    }
    if ((types & OPERATION_SUM) != 0) {
      stb.appendString("sum").appendChar('=').appendLong(getSum(currentTime)).appendChar(',');
    }
    if ((types & OPERATION_MIN) != 0) {
      stb.appendString("min").appendChar('=').appendLong(getMin(currentTime)).appendChar(',');
    }
    if ((types & OPERATION_MAX) != 0) {
      stb.appendString("max").appendChar('=').appendLong(getMax(currentTime)).appendChar(',');
    }
    // Drops the comma after the last field.
    stb.removeLast(1).appendString(")");
    return stb.toString();
  }

  /**
   * The sum parameter shadows the field. Min and max compare each recorded value itself, not the
   * totals.
   */
  private final void recordValue(final long currentTime, final long sum, final long sampleCount) {
    advance(currentTime);
    lastTime = currentTime;

    if ((types & OPERATION_SUM) != 0) {
      this.sum += sum;
      sumBuckets[index] += sum;
    }
    if ((types & OPERATION_SAMPLES) != 0) {
      this.samples += sampleCount;
      sampleBuckets[index] += sampleCount;
    }
    if ((types & OPERATION_MIN) != 0 && sum < minBuckets[index]) {
      minBuckets[index] = sum;
    }
    if ((types & OPERATION_MAX) != 0 && sum > maxBuckets[index]) {
      maxBuckets[index] = sum;
    }
    firstTime = Math.min(firstTime, currentTime);
  }

  private int wrapIndex(int c) {
    // index+1 never exceeds bucketCount, so the first branch is enough for advance. The other
    // branches handle any other input.
    if (c >= bucketCount) {
      c -= bucketCount;
    }
    if (c < 0) { // Overflow.
      c += bucketCount;
    }
    if (c < 0 || c >= bucketCount) {
      c = c % bucketCount;
    }
    return c;
  }

  public final long getMin(final long currentTime) {
    if ((types & OPERATION_MIN) == 0) {// Request for information not in question.
      Assert.checkAssertion(false, "Type is not min: " + types);
    }

    advance(currentTime);

    long min = Long.MAX_VALUE;
    for (int i = 0; i < bucketCount; i++) {
      if (minBuckets[i] < min) {
        min = minBuckets[i];
      }
    }
    return min == Long.MAX_VALUE ? noValue : min;
  }

  public final long getRate(final long currentTime) {
    if ((types & OPERATION_RATE) == 0) { // Request for information not in question.
      Assert.checkAssertion(false, "Type is not rate: " + types);
    }
    advance(currentTime);
    // The divisor is the full buckets before the current one plus the time elapsed in it. For
    // example, 15 buckets of 63 ms plus 20 ms gives 965 ms, so a sum of 500 gives 518 per second.
    return (1000 * sum) / (bucketSpan * (bucketCount - 1) + (currentTime - windowStart));
  }

  public final long getSum(final long currentTime) {
    if ((types & OPERATION_SUM) == 0) { // Request for information not in question.
      Assert.checkAssertion(false, "Type is not sum: " + types);
    }
    advance(currentTime);

    return sum;
  }

  /**
   * Calculates the rate per second since the given time, or over the whole window
   * if that time lies before the window.
   *
   * @param lastBucketTime The time to measure from.
   * @param time The time to use as current time.
   * @return The rate per second.
   */
  public final long rateBetween(final long lastBucketTime, final long time) {
    if ((types & OPERATION_RATE) == 0) { // Request for information not in question.
      Assert.checkAssertion(false, "Type is not rate: " + types);
    }

    advance(time);

    // A start older than the oldest bucket is measured over the whole window instead.
    if (lastBucketTime < windowStart - bucketSpan * (bucketCount - 1)) {
      return (sum * 1000) / (bucketSpan * (bucketCount - 1) + (time - windowStart));
    } else {
      // The divisor is at least one bucketSpan, so a very recent start cannot inflate the rate.
      return (sum * 1000) / Math.max(bucketSpan, (time - lastBucketTime));
    }
  }

  public final void recordNow(final long sum) {
    recordSample(clock.currentTimeMillis(), sum);
  }

  public final long getAverage(final long currentTime) {

    if ((types & OPERATION_AVERAGE) == 0) {// Request for information not in question.
      Assert.checkAssertion(false, "Type is not average: " + types);
    }
    advance(currentTime);

    // Integer division truncates the average.
    return samples == 0 ? noValue : sum / samples;
  }

  public final void recordSample(final long currentTime, final long sum) {
    recordValue(currentTime, sum, 1);
  }

  public final long currentAverage() {
    return getAverage(clock.currentTimeMillis());
  }

  /**
   * @return The rate per second since the first recorded sample, measured at the given time.
   */
  public final long rateSince(final long lastBucketTime) {
    // Before any sample, firstTime is Long.MAX_VALUE, so the divisor falls back to bucketSpan.
    return rateBetween(firstTime, lastBucketTime);
  }

  public final long currentSamples() {
    return getSamples(clock.currentTimeMillis());
  }

  public final long currentRate() {
    return getRate(clock.currentTimeMillis());
  }

  public final static int OPERATION_SUM = 0x1;
  public final static int OPERATION_SAMPLES = 0x2;

  public final static int OPERATION_MIN = 0x4;
  public final static int OPERATION_MAX = 0x8;

  /**
   * The flags are separate bits and may be combined with OR.
   */
  public final static int OPERATION_RATE = 0x20;

  public final static int OPERATION_AVERAGE = 0x10;

  public final static int DEFAULT_BUCKET_COUNT = 0x10;
}
