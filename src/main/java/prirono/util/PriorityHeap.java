/*
 * Stores entries from index 0, with children at 2i+1 and 2i+2. add moves parents down along the
 * path toward the root until the new entry fits, and poll refills the root by sifting the last
 * entry down, so each operation costs O(log n). An entry equal to its parent stays below it in
 * add.
 */
package prirono.util;

import prirono.collect.util.ObjectComparator;

/** a simple array-based binary heap; the smallest element by the comparator is at index 0. */
public final class PriorityHeap
{
  protected int size=0;
  protected Object[] heap;

  private void grow(int numberToAdd)
  {
    final int sizeNeeded = size+numberToAdd;
    if (sizeNeeded>heap.length)
    {
      // Grows by at least half; for example, length 4 becomes max(5, 7) = 7 slots.
      final Object[] n = new Object[Math.max(sizeNeeded,3*heap.length/2+1)];
      System.arraycopy(heap,0,n,0,heap.length);
      heap = n;
    }
  }

  protected final int leftChild(int i) { return i*2+1; }
  protected final int rightChild(int i) { return (i+1)*2; }
  protected final int parent(int i) { return (i-1)/2; }

  private void siftDown(int offset, Object e)
  {
    int child;
    while ((child = leftChild(offset))<size)
    {
      // When the two children compare equal, the right one is chosen.
      if (child+1<size && comparator.compare(heap[child],heap[child+1])>=0)
        ++child;
      // e sinks only while it is strictly greater than the smaller child, so equal entries stop
      // it.
      if (comparator.compare(e,heap[child])>0)
      {
        heap[offset]=heap[child];
        offset=child;
      }
      else break;
    }
    heap[offset]=e;
  }

  /** returns the object with the lowest priority or null if the heap is empty. */
  public Object peek() { return size>0?heap[0]:null; }

  public PriorityHeap(ObjectComparator comparator, int initialSize) 
  {
    // A non-positive size still gives one slot, and the first growth then makes two (max(2,
    // 3*1/2+1)).
    this.heap = new Object[initialSize<=0?1:initialSize];
    this.comparator=comparator;
  }

  public void add(Object newEntry)
  {
    grow(1);
    int offset = size++; // this is where the next entry is moved to
    {
      while (offset>0)
      {
        final int parent=parent(offset);
        if (comparator.compare(newEntry,heap[parent])<0)
        {
          heap[offset]=heap[parent];
          offset=parent;
        }
        else break;
      }
    }
    heap[offset]=newEntry;
  }

  public boolean isEmpty()
  {
    return size==0;
  }
  public int size()
  {
    return size;
  }
  public Object poll()
  {
    Object e=null;
    if (size>=1)
    {
      e = heap[0];
      // The last entry is taken out and re-placed from the root. For size 1, size becomes 0, the
      // loop is skipped, and heap[0] is written and then cleared just below.
      final Object last=heap[--size];
      siftDown(0,last);
      heap[size]=null;
    }
    return e;
  }

  public Object[] toArray()
  {
      // The array is in heap order, not sorted order.
      Object[] r = new Object[size];
      System.arraycopy(heap,0,r,0,size);
      return r;
  }
  
  
  protected final ObjectComparator comparator;
}
