/*
 * Growable array of longs used as a stack, as a simple queue or as a sortable list. sort hands the
 * list to ArraySort, which compares through mapRange and swaps through accept.
 */
package prirono.util;

import prirono.collect.util.Comparators;

/**
 * A list of long values.
 */
public final class LongList implements RangeMapper 
{

  public LongList (int capacity) {
    if (capacity != 0) {
      values = new long [capacity];
    }
    else {
      // A capacity of 0 starts from an empty array. The first add replaces it, since growth goes
      // to at least 4.
      values = new long [0];
    }
  }


  public long get (int index) {
    return values[index];
  }


  @Override
  public void accept (final int index1, final int index2) 
  {
    long tmp = values [index1];
    values [index1] = values [index2];
    values [index2] = tmp;
  }


  public void add (long i) 
  {
    ensureCapacity ();
    values [size++] = i;
  }


  /**
   * Scans only the used part and returns the first matching index, or -1 if the value is absent.
   */
  public int indexOf (long needle) {
    int result;
    for (result = 0; result < size; result++) {
      if (values [result] == needle) 
        return result;
    }
    result = -1;
    return result;
  }


  /**
   * The argument order is value first, then index. Only the array bounds are checked.
   */
  public void set (long value, int index) {
    values [index] = value;
  }

  
  /**
   * The default capacity is 64.
   */
  public LongList () 
  {
    this (64);
  }

  
  /**
   * Returns a new array trimmed to size, separate from the internal one.
   */
  public long[] toArray () 
  {
    long [] data = new long [size];
    System.arraycopy (values, 0, data, 0, size);
    return data;
  }

  
  @Override
  public String toString () 
  {
    return CharsetUtil.formatRange (values, 0, size);
  }


  public boolean isEmpty() 
  {
    return size == 0;
  }


  private void ensureCapacity ()
  {
    if (size == values.length) {
      // Grows by half, to at least 4: capacity 64 becomes 96, and 0, 1 or 2 becomes 4.
      int newSize = Math.max (values.length * 3 / 2, 4);
      long [] newData = new long [newSize];
      System.arraycopy (values, 0, newData, 0, size);
      values = newData;
    }
  }


  /**
   * Removes and returns the last element; the list must not be empty.
   */
  public long pop ()
  {
    return values [--size];
  }


  public long removeLast ()
  {
    return pop ();
  }


  public long removeFirst ()
  {
    long result = values [0];
    // Shifts every remaining element one slot left, so the cost grows with size.
    System.arraycopy (values, 1, values, 0, --size);
    return result;
  }


  private long [] values;

  private int size = 0;

  public int size () {
    return size;
  }


  public void sort () 
  {
    ArraySort.sort (this, 0, size);
  }


  @Override
  public int mapRange (int from, int to) 
  {
    return Comparators.compareLongs (values [from], values [to]);
  }

}
