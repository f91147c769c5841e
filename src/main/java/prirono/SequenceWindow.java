/*
 * Tracks which sequence numbers in a sliding window from lower up to but not including upper have
 * arrived, and decides which were skipped. receive rebuilds a full number from an offset within a
 * power-of-two block and records it in seen and in a bounded list of recent receipts. consumeHoles
 * then moves lower past numbers already seen, and past missing numbers below the smallest recent
 * receipt, counting only the missing ones. Skipped numbers are collected when observing, and flush
 * forces out everything below maxReceived. With countSkipped, upper moves along with lower, so the
 * window keeps its width.
 */
package prirono;

import prirono.collect.util.HashObjectSet;
import prirono.util.ASort;
import prirono.util.BitOps;
import prirono.util.CharArray;
import prirono.util.CharsetUtil;
import prirono.util.LongList;

public final class SequenceWindow {
  private long                                              upper;
  private long                                              lower;
  private boolean                                           countSkipped;
  private String                                            name;
  private MessageFlags                                             config;
  private final HashObjectSet                              seen       =
                                                                          new HashObjectSet(2);
  /**
   * A power of two, checked in the constructor, so blockSize - 1 works as a mask for offsets.
   */
  private final long                                        blockSize;
  /**
   * Largest number of recent receipts kept in received; the oldest is dropped when the list is
   * full.
   */
  private final int                                         capacity;
  private long                                              maxReceived;
  private final LongList                                    received;
  /**
   * Null unless observing; takeSkipped swaps in a fresh list.
   */
  private LongList                                          skipped;
  private final LongList                                    emptySkipped =
                                                                          new LongList(0);

  /**
   * Returns how many numbers were counted as skipped; seen numbers are consumed without being
   * counted. For example, with lower 10, seen {11} and limit 12: 10 is below 12 and counted, 11 is
   * removed from seen, 12 stops the loop, and the result is 1.
   */
  private int consumeHoles(long limit) {
    int result = 0;
    while (true) {
      if (seen.remove(lower)) {
        if (countSkipped) {
          upper++;
        }
        lower++;
        continue;
      }
      if (lower < limit) {
        if (config.doTimestampChecking) {
          Logger.logLevel((Object) (config.label + " " + name
              + " We conclude sequence number " + lower + " skipped. Our status is: " +
              describe()), 15,"HoleDetect");
        }
        result++;
        if (skipped != null) {
          skipped.add(lower);
        }
        if (countSkipped) {
          upper++;
        }
        lower++;
        continue;
      }
      break;
    }
    return result;
  }

  public final long minReceived() {
    // Long.MAX_VALUE for an empty list.
    long result = Long.MAX_VALUE;
    for (int i = 0, c = received.size(); i < c; i++) {
      result = Math.min(result, received.get(i));
    }
    return result;
  }

  public SequenceWindow(int        capacity,
                        long       next,
                        long       blockSize,
                        boolean    observe,
                        boolean    countSkipped,
                        String     name,
                        MessageFlags config) {
    Assert.checkAssertion(BitOps.bitCount(blockSize) == 1);
    this.blockSize = blockSize;
    this.capacity = capacity;
    this.lower = next;
    this.upper = next;
    this.maxReceived = next;
    this.countSkipped = countSkipped;
    this.name = name;
    this.config = config;
    this.received = new LongList(capacity);
    if (observe) {
      skipped = new LongList();
    }
  }

  public int receive(long offset, boolean ignoreDuplicates) {
    int result = 0;
    // Offsets outside 0 to blockSize - 1, and numbers outside the window, are ignored and return
    // 0.
    if (offset >= 0 && offset < blockSize) {
      // Masks lower down to the start of its block and adds the offset, moving to the next block
      // if that lands below lower. With blockSize 16 and lower 35, offset 5 gives 37, and offset 2
      // gives 34, which becomes 50.
      long value = (lower & ~(blockSize - 1)) + offset;
      if (value < lower) {
        value += blockSize;
      }
      if (value >= lower && value < upper) {
        maxReceived = Math.max(maxReceived, value + 1);
        // With ignoreDuplicates set, the number is not put into seen, so consumeHoles cannot
        // consume it through seen.
        if (!ignoreDuplicates) {
          seen.add(new Long(value));
        }
        if (received.size() == capacity) {
          received.removeFirst();
        }
        received.add(value);
        long min = minReceived();
        // Only numbers below the smallest recent receipt can be judged skipped; the guard turns an
        // empty list into limit 0.
        result = consumeHoles(min == Long.MAX_VALUE ? 0 : min);
      }
    }
    return result;
  }

  public void flush() {
    // Every number below the highest received number plus one that was not seen is now counted as
    // skipped; the count is discarded.
    consumeHoles(maxReceived);
  }

  public LongList takeSkipped() {
    if (skipped == null) {
      Assert.checkAssertion(false, "We do not collect skipped sequence numbers");
    }
    LongList result;
    // An empty result is the shared zero-capacity list, and the current list is kept; otherwise
    // the caller takes the list and a new one starts.
    if (skipped.isEmpty()) {
      result = this.emptySkipped;
    } else {
      result = skipped;
      skipped = new LongList(16);
    }
    return result;
  }

  public final String describe() {
    CharArray b = new CharArray();
    long[] seenKeys = ASort.toLongArray(seen.keys());
    ASort.sort(seenKeys, 0, seenKeys.length);
    long[] recentKeys = received.toArray();
    ASort.sort(recentKeys, 0, recentKeys.length);
    b.append("lower:" + lower + " ");
    b.append("< what we have: " + CharsetUtil.formatArray
        (seenKeys) + " ");
    b.append("< max received: " + maxReceived + " ");
    b.append("< upper: " + upper);
    b.append(" recent: " + CharsetUtil.formatArray
        (recentKeys));
    return b.toString();
  }

  public final long getLower() {
    return lower;
  }

  public final long getWindow() {
    return upper - lower;
  }

  public final void setUpper(long upper) {
    // upper can only grow.
    Assert.checkAssertion(upper >= this.upper);
    this.upper = upper;
  }

  public final long getUpper() {
    return upper;
  }

  public final long getMaxReceived() {
    return maxReceived;
  }
}
