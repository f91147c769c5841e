/*
 * Queue split into numbered levels. put appends to one level, while poll and getFirstKey take from
 * the lowest-numbered level that is not empty, so level 0 goes first and items within a level come
 * out in arrival order. count holds the total over all levels and decides emptiness without a
 * scan, so every add and removal must update it.
 */
package prirono.util;

import prirono.Assert;
import prirono.PrironoException;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Collection;
import prirono.collect.util.IIterator;

/**
 * Levelled priority queue.
 */
public final class LevelArray implements Collection {

  private int count;

  private final CircularArrayList[] levels;


  /**
   * A negative length is clamped to 0, which leaves no valid level for put.
   */
  public LevelArray (int length) {
    if (length < 0) length = 0;
    levels = new CircularArrayList [length];
    for (int i = 0; i < levels.length; i++)
      levels[i] = new CircularArrayList (0);
  }


  @Override
  public Object getFirstKey () {
    // Returns the next item poll would give, without removing it.
    Object key;
    if (isEmpty ()) {
      key = null;
    }
    else {
      for (int i = 0; i < levels.length; i++) {
        CircularArrayList list = levels[i];
        if (!list.isEmpty ()) {
          key = list.getFirstKey ();
          return key;
        }
      }
      // Reached only when count says the queue is non-empty but every level is empty.
      Assert.checkAssertion (false, "Concurrent error in LevelArray? " + count);
      key = null;
    }
    return key;
  }


  /**
   * Copies the levels in level order into dest, starting at index i. The return value is the total
   * count, not the end index.
   */
  public int fillKeys (Object dest[], int i) {
    for (int k = 0; k < levels.length; k++) 
      i += levels[k].copyInto (dest, i);
    return count;
  }


  @Override
  public Object [] keys()
  {
    // The array is sized from count, so it fits only while count matches the levels' contents.
    Object [] result = new Object [count]; 
    fillKeys (result, 0);
    return result;
  }


  public void put (int level, Object value) {
    if (level < 0 || level >= levels.length) {
      Assert.checkAssertion (false, "Got wrong level " + level);
    }
    levels[level].addLast (value);
    count++;
  }


  /**
   * Removes and returns the front of the lowest non-empty level, or returns null when the queue is
   * empty.
   */
  public Object poll () {
    Object result;
    if (isEmpty ()) {
      result = null;
    }
    else {
      count--;
      for (int i = 0; i < levels.length; i++) {
        CircularArrayList list = levels[i];
        if (!list.isEmpty ()) {
          return list.removeFirst ();
        }
      }
      Assert.checkAssertion (false, "Concurrent error in LevelArray? " + count);
      result = null;
    }
    return result;
  }


  @Override
  public boolean containsKey (Object needle) 
  {
    boolean result = false;
    for (int k = 0; k < levels.length; k++) {
      if (levels[k].containsKey (needle)) {
        result = true;
        break;
      }
    }
    return result;
  }


  @Override
  public IIterator iterator () {
    // Iteration is not supported; keys or poll give access to the contents.
    throw new PrironoException ();
  }


  @Override
  public boolean isEmpty () {
    return count == 0;
  }


  @Override
  public int size () {
    return count;
  }


  @Override
  public int keys (Object[] array) {
    return fillKeys (array, 0);
  }

}
