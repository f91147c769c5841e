/*
 * Walks a HashArraySet's keys in ring order from head, holding in cursor the array slot of the
 * current location. atHead means next returns the location at cursor without advancing: it is true
 * at the start and again after remove. remove deletes the current key from the map and the set,
 * then points cursor at the successor. Every method except size2 compares modCount with
 * expectedVersion and only logs a mismatch.
 */
package prirono.collect.util;

import prirono.Assert;

/** @see HashArraySet.
 * @see HashArraySetLocation
 */
public final class HashArraySetIterator implements BasicIterator {
  final HashArraySet outer;
  int expectedVersion;
  int count;
  boolean atHead;
  Object lastKey;
  int cursor;

/*-------------------------------------------------------------------------*/
  public HashArraySetIterator(final HashArraySet outer){
    this.outer = outer;
    expectedVersion = outer.modCount;
    count=0;
    atHead = true;
    lastKey = null;
    // Reads head, so the set must not be empty; HashArraySet.nodeIterator hands out
    // BasicIterator.EMPTY in that case.
    cursor = outer.head.index;
  }
/*-------------------------------------------------------------------------*/
  /**
   * Analog to {@link LinkedListIterator#remove}
   */
  public Object remove() {
    if(expectedVersion != outer.modCount){
      Assert.logAssertion(false, "Concurrent error. Version is "+outer.modCount+" expected "+expectedVersion+". Size="+outer.size);
    }
    if (atHead)
      return lastKey;
    else {
      final HashArraySetLocation hsl = outer.elements[cursor];
      atHead = true;
      lastKey = hsl.key;
      Assert.checkAssertion(hsl == (HashArraySetLocation) HashArraySet.getMap(outer).remove(hsl.key));
      HashArraySet.removeLocationFor(outer, hsl);
      // Read after removeLocation, because that step may have moved the successor into the freed
      // slot and updated its index. Example: slots [A,B,C] with ring A,C,B; removing A moves C to
      // slot 0, and cursor becomes 0.
      cursor = hsl.next.index;
      expectedVersion = outer.modCount;
      return lastKey;
    }
  }
/*-------------------------------------------------------------------------*/
  public Object next() {
    if(expectedVersion != outer.modCount){
      Assert.logAssertion(false, "Concurrent error. Version is "+outer.modCount+" expected "+expectedVersion+". Size="+outer.size);
    }
    final Object result;
    if (atHead) {
      atHead = false;
      lastKey = null;
      result = outer.elements[cursor].key;
    }
    else {
      final HashArraySetLocation next = outer.elements[cursor].next;
      cursor = next.index;
      count++;
      result = next.key;
    }
    return result;
  }
/*-------------------------------------------------------------------------*/
  /**
   * @see java.util.Iterator#hasNext
   */
  public boolean hasNext2() {
    if(expectedVersion != outer.modCount){
      Assert.logAssertion(false, "Concurrent error. Version is "+outer.modCount+" expected "+expectedVersion+". Size="+outer.size);
    }
    // count tracks advances only; a remove lowers size without changing count, so the number of
    // keys left still comes out right.
    if (atHead)
      return count < outer.size;
    else
      return (count+1) < outer.size;
  }
/*-------------------------------------------------------------------------*/
  public int size2() {
    return outer.size;
  }
/*-------------------------------------------------------------------------*/
  public Object current() {
    if(expectedVersion != outer.modCount){
      Assert.logAssertion(false, "Concurrent error. Version is "+outer.modCount+" expected "+expectedVersion+". Size="+outer.size);
    }
    return atHead ? lastKey : outer.elements[cursor].key;
  }
}
