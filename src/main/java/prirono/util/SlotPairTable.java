package prirono.util;

/**
 * This class must NEVER be used concurrently. It doesn't hold a lock.
 * <p/>
 * Keys and values are stored as longs in two parallel lists.
 */
public final class SlotPairTable {

  private final LongList keys;
  private final LongList values;

  /**
   * Adds <code>increment</code> to the key's entry, and returns the (previous) value. If the value doesn't exist,
   * <code>defaultValue+increment</code> is used as a new value, and <code>defaultValue</code> is returned.
   */
  public long advance(final long key, final long increment, final long defaultValue) {
    long result;
    // The index ties the two lists together, so keys and values must always grow in step.
    final int idx = keys.indexOf(key);
    if (idx < 0) {
      put(key, defaultValue + increment);
      result = defaultValue;
    } else {
      result = values.get(idx);
      // LongList.set takes the value first and the index second.
      values.set(result + increment, idx);
    }
    return result;
  }

  /**
   * This appends without looking for the key, so putting an existing key adds a second entry.
   */
  public void put(final long key, final long value) {
    keys.add(key);
    values.add(value);
  }

  public SlotPairTable(final int initSize) {
    keys = new LongList(initSize);
    values = new LongList(initSize);
  }

  public SlotPairTable() {
    this(8);
  }
}
