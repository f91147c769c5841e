/*
 * Growable array of ints that is also a RangeMapper, so a sorting routine can compare elements
 * through mapRange and swap them through accept. Elements sit at indices 0 to size-1, and the
 * slots beyond are spare capacity.
 */
package prirono.util;

import prirono.collect.util.Comparators;

/** A simple low-level IntList */
public final class IntList implements RangeMapper 
{

  /**
   * Whether the elements are sorted.
   * @param ascending if true, test for increasing order, else for decreasing
   * @param strict if true, the test is strict, if false the
   *          sequence may contain equal neighbors
   */
  public boolean isSorted (boolean ascending, boolean strict) 
  {
    // An empty or one-element list counts as sorted in every mode, because each loop starts at
    // index 1.
    boolean result = true;
    if (ascending) {
      if (strict) {
        for (int i = 1; i < size; i++) {
          if (values [i - 1] >= values [i]) {
            result = false;
            break;
          }
        }
      }
      else {
        for (int i = 1; i < size; i++) {
          if (values [i - 1] > values [i]) {
            result = false;
            break;
          }
        }
      }
    }
    else {
      if (strict) {
        for (int i = 1; i < size; i++) {
          if (values [i - 1] <= values [i]) {
            result = false;
            break;
          }
        }
      }
      else {
        for (int i = 1; i < size; i++) {
          if (values [i - 1] < values [i]) {
            result = false;
            break;
          }
        }
      }
    }
    return result;
  }


  public void trimToSize ()
  {
    // Cuts the capacity to exactly size, so the next add has to grow the array again.
    int [] old = values;
    values = new int [size];
    System.arraycopy (old, 0, values, 0, size);
  }


  @Override
  public String toString () 
  {
    return CharsetUtil.formatRange (values, 0, size);
  }


  private int size = 0;

  private int [] values;


  private void ensureCapacity ()
  {
    // A full array grows by half, with a minimum of 2: capacity 4 becomes 6, and 0 or 1 becomes 2.
    if (size == values.length) 
      grow (Math.max (values.length * 3 / 2, 2));
  }

  
  /**
   * The argument is the initial capacity, not an element count; the list starts empty.
   */
  public IntList (int size)
  {
    values = new int [size];
  }


  @Override
  public void accept (int index1, int index2) 
  {
    int tmp = values [index1];
    values [index1] = values [index2];
    values [index2] = tmp;
  }


  public void add (int i) 
  {
    ensureCapacity ();
    values [size++] = i;
  }


  private void grow (int newSize)
  {
    int [] newData = new int [newSize];
    System.arraycopy (values, 0, newData, 0, size);
    values = newData;
  }


  /**
   * Only the array bounds are checked, so callers must keep the index below size.
   */
  public int get (int index) 
  {
    return values [index];
  }


  @Override
  public int mapRange (int from, int to) 
  {
    // Compares the element at from with the element at to; the sign follows
    // Comparators.compareInts.
    return Comparators.compareInts (values [from], values [to]);
  }

}
