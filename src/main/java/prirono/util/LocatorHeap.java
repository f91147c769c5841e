/*
 * Keeps a binary min-heap of HeapLocator entries, ordered by comparing their keys with the given
 * comparator. Entries occupy heap[1..size], so the parent of i is i/2 and its left child is 2i.
 * Each locator records its own array index and owning heap, and swap keeps both in step, so remove
 * and reposition find an entry directly instead of searching. insert and insertLocator place the
 * new entry at size and sift it up. remove and extractMin move the last entry into the hole, and
 * fixAt sifts it whichever way is needed.
 */
package prirono.util;

import prirono.collect.util.BasicIterator;
import prirono.collect.util.Collection;
import prirono.collect.util.IIterator;
import prirono.collect.util.ObjectComparator;

public final class LocatorHeap implements Collection
{
  public void remove(HeapLocator e)
  {
    // indexOf checks that e belongs to this heap and sits at its recorded index before anything is
    // moved.
    final int idx = indexOf(e);
    heap[idx] = heap[size];
    heap[idx].setIndex(idx);
    heap[size]=null;
    e.setHeap(null);
    // The decrement happens here. If the removed entry was the last one, idx is now past size and
    // no sift is needed; for example, with size 3, removing index 3 leaves size 2 and no fix.
    if (idx<=--size) fixAt(idx);
  }
  
  @Override public IIterator iterator() 
  { 
    return newIterator();
  }
  
  public BasicIterator newIterator()
  {
    return isEmpty()?BasicIterator.EMPTY:new HeapIterator(this);
  }
  
  static int sizeOf(LocatorHeap lh)
  {
    return lh.size;
  }
  
  @Override public Object getFirstKey()
  {
    return minKey();
  }

  private void siftDown(int i)
  {
    while (true)
    {
      int n = leftChild(i);
      
      // When n>size the node has no children. When n==size it has only a left child, so the right
      // child is never compared.
      if (n>size) break;
      // Picks the smaller of the two children, and keeps the left one on ties.
      if ((n<size && comparator.compare(heap[n].getKey(), heap[n+1].getKey())>0)) ++n;
      
      // Stops as soon as the parent is not greater than its smaller child.
      if (comparator.compare(heap[i].getKey(),heap[n].getKey())>0)
      {
        swap(i,n);
        i=n;
      }
      else break;
    }
  }

  private final void swap(int i, int j)
  {
    final HeapLocator t = heap[i];
    heap[i]=heap[j];
    heap[j]=t;
    // Both locators learn their new slots, which keeps getIndex matched to the array for later
    // remove and reposition calls.
    heap[i].setIndex(i);
    heap[j].setIndex(j);
  }

  private int indexOf(HeapLocator e)
  {
    final int idx = e.getIndex();
    if (!e.belongsTo(this)) throw new RuntimeException("The locator "+e+" is not from this locator heap "+this);
    if (idx > size) throw new RuntimeException("Inconsitency in locatorheap at index " + idx + ". Size: " + size);
    if (heap[idx] != e) throw new RuntimeException("Inconsitency in locatorheap at index "+idx+".\nIs       " + heap[idx] + "\nExpected "+e);
    return idx;
  }
 
  public HeapLocator min()
  {
    return size==0?null:heap[1];
  }
  
  private void siftUp(int i)
  {
    while (!isRoot(i) && comparator.compare(heap[i].getKey(),heap[parent(i)].getKey())<0)
    {
      swap(i,parent(i));
      i=parent(i);
    }
  }
  
  public HeapLocator insert(Object key, Object value)
  {
    ++size;
    // Slots run from 1 to size, so size reaching heap.length means that slot is past the end. For
    // example, length 16 with size 16 grows to 32 before the store.
    if (size==heap.length) grow();
    final HeapLocator re = new HeapLocator2(key,value,size);
    heap[size]=re;
    re.setHeap(this);
    siftUp(size);
    return re;
  }
  
  public LocatorHeap(ObjectComparator comparator)
  {
    this.comparator=comparator;
    heap = new HeapLocator[16];
  }
  
  public HeapLocator insertLocator(HeapLocator re)
  {
    // Accepts only a locator that has no owning heap; remove clears the owner, so a removed
    // locator can be inserted again.
    if (re.belongsTo(null)) 
    {
      re.setHeap(this);
      ++size;
      if (size==heap.length) grow();
      re.setIndex(size);
      heap[size]=re;
      siftUp(size);
    }
    else
      throw new RuntimeException("Locator already belongs to a heap: "+re);

    return re;
  }
  
  public void grow()
  {
    // The new capacity is the smallest doubling of 16 that exceeds size; for example, size 16
    // gives 32 and size 40 gives 64.
    int e = 16;
    while (e<=size) e+=e;
    
    // the entries live at indices 1..size; when the array is full the newest slot is not yet filled
    final int startIdx = size - (heap.length==size?1:0);
    final HeapLocator[] n = new HeapLocator[e];
    System.arraycopy(heap,1,n,1,startIdx );
    heap=n;
  }
  
  public Object minKey()
  {
    return size>0?heap[1].getKey():null;
  }
  
  private void fixAt(int ss)
  {
    if (!isRoot(ss) && comparator.compare(heap[ss].getKey(), heap[parent(ss)].getKey())<0)
    {
      // After the swap the entry sits at parent(ss), so the upward sift continues from there.
      // Otherwise the entry may need to move down instead.
      swap(ss,parent(ss));
      siftUp(parent(ss));
    }
    else siftDown(ss);
  }
  
  static HeapLocator[] table(LocatorHeap h)
  {
    return h.heap;
  }

  /** restores the heap order after the key of the given locator has changed */
  public void reposition(HeapLocator e)
  {
    fixAt(indexOf(e));
  }

  @Override public Object[] keys()
  {
    final Object[] re = new Object[size];
    copyKeys(re,0);
    return re;
  }
  
  public int copyKeys(Object[] a, int offset)
  {
    // Copies entries in array order, not sorted order, and needs size free slots from offset.
    System.arraycopy(heap,1,a,offset,size);
    return size;
  }
  
  public HeapLocator extractMin()
  {
    HeapLocator re;
    if (size==0) re = null;
    else
    {
      re = heap[1];
      // remove moves the last entry to the root and sifts it down.
      remove(heap[1]);
    }
    return re;
  }

  @Override public int keys(Object[] a)
  {
    return copyKeys(a,0);
  }

  @Override public boolean isEmpty()
  {
    return size==0;
  }
  @Override public boolean containsKey(Object i)
  {
    boolean re=false;
    // Only a HeapLocator argument can match, and it is found by a linear scan over slots 1 to
    // size.
    if (i instanceof HeapLocator)
    {
      for (int k=1;k<=size;++k)
      {
        final HeapLocator cur = heap[k];
        if ((i==cur) || i.equals(cur))
        {
          re = true;
          break;
        }
      }
    }
    return re;
  }


  private final int parent(int idx) { return idx >>> 1; }
  private final int leftChild(int idx) { return idx << 1; }
  private final boolean isRoot(int idx)
  {
    return idx==1;
  }
  
  private int size=0;
  
  private HeapLocator[] heap;
  
  private final ObjectComparator comparator;

  @Override public int size()
  {
    return size;
  }
}
