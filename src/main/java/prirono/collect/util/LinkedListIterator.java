/*
 * Walks a PooledLinkedList from a chosen start, reading its size, nodes and modification count
 * through static accessors. atStart means next returns the current node without advancing: it is
 * true before the first next and again after each remove, when node already holds the removed
 * node's successor. Version checks in next and hasNext2 only log a mismatch, and remove takes the
 * new count after its own unlink.
 */
package prirono.collect.util;

import java.util.NoSuchElementException;

import prirono.Assert;

/** Iterator over a linked list.
 * Remove removes the latest returned element, and then you can still use next and remove from you prev. location.
 */
public final class LinkedListIterator implements BaseIterator {

  private int index;
  private ListNode node;
  final PooledLinkedList list;

  /**
   * While this is true, current returns pendingValue: null before the first next, and the removed
   * value after a remove.
   */
  private boolean atStart;

  /**
   * Value of the last removed element.
   */
  private Object pendingValue;
  private int expectedVersion;

/*-------------------------------------------------------------------------*/
  public LinkedListIterator(final PooledLinkedList source, final int start) {
    list = source;
    atStart = true;
    pendingValue = null;
    expectedVersion = PooledLinkedList.modCountOf(source);
    if (PooledLinkedList.sizeOf(source) == 0) {
      index = 0;
      node = null;
    }
    else if (start >= 0) {
      index = start;
      node = PooledLinkedList.nodeAtOf(source, index);
    }
    else {
      // We should count from the end.
      // size=1 start=-1 -> timesToIncrement=1 This will just return the 0'th element.
      final int timesToIncrement = PooledLinkedList.sizeOf(source) + start + 1;
      // Negative starts count from the end: with size 3, start -2 gives 2 (the last node) and -3
      // gives 1. Start -1 gives 3, one past the end, which the next check wraps to 0.
      index = timesToIncrement;
      if (index == PooledLinkedList.sizeOf(source)) { // One to many, return the first element.
        index = 0;
        node = PooledLinkedList.nodeAtOf(source, 0);
      }
      else
        node = PooledLinkedList.nodeAtOf(source, index);
    }
  }

/*-------------------------------------------------------------------------*/
  public Object current() {
    if (atStart)
      return pendingValue;
    else
      return node.value;
  }

/*-------------------------------------------------------------------------*/
  public Object next() {
    checkVersion();
    if (!hasNext2())
      throw new NoSuchElementException();
    if (atStart) {
      atStart = false;
      pendingValue = null;
      return node.value;
    }
    else {
      index += 1;
      node = node.next;
      return node.value;
    }
  }

/*-------------------------------------------------------------------------*/
  public Object remove() {
    if (atStart)
      return pendingValue;
    else {
      atStart = true;
      pendingValue = node.value;
      ListNode leaving = node;
      // Stepping to the successor before unlinking lets iteration continue from it; index stays
      // the same because the successor now occupies the removed position.
      node = node.next;
      PooledLinkedList.unlinkFrom(list, leaving);
      expectedVersion = PooledLinkedList.modCountOf(list);
      return pendingValue;
    }
  }

/*-------------------------------------------------------------------------*/
  public boolean hasNext2() {
    checkVersion();
    // At atStart the node at index has not been returned yet, so it still counts. Example: with
    // size 2, removing index 0 leaves size 1 and index 0, so hasNext2 is true and next returns the
    // successor.
    if (atStart)
      return index < PooledLinkedList.sizeOf(list);
    else
      return (index+1) < PooledLinkedList.sizeOf(list);
  }

/*-------------------------------------------------------------------------*/
  public int size2() {
    return PooledLinkedList.sizeOf(list);
  }

/*-------------------------------------------------------------------------*/
  private void checkVersion() {
    if (expectedVersion != PooledLinkedList.modCountOf(list))
      Assert.logAssertion(false,
                           "Concurrent error in LinkedList, got "+ PooledLinkedList.modCountOf(list) +" expected " + expectedVersion + " after " + index);
  }
}
