package prirono.collect.util;

import java.util.NoSuchElementException;

import prirono.util.CharArray;

/**
 * A circular doubly linked list. Removed nodes are kept in a pool and reused
 * for new entries.
 */

public final class PooledLinkedList implements IndexedList
{
    /**
     * head is the first element and head.previous is the last. head is null exactly when size is
     * 0.
     */
    private ListNode head     = null;
    private int      size     = 0;
    private int     modCount = 0;
    /**
     * Pool of reusable nodes chained through next. freeCount is its length.
     */
    private ListNode freeNodes = null;
    private int freeCount = 0;
    private final int poolFactor;
    private final int maxFreeCount;

  /* Add an object to the end of the list */
    public boolean add(Object obj)
    {
       // allocateNode has already counted the node in size. insertFirst links it just before head,
       // which is the end of the list.
       return(insertFirst(this.allocateNode(obj)));
    }
    
    private final void unlinkNode(ListNode node)
    {
        this.modCount++;
      
        // Removing the only node just clears head, because its self-links no longer matter.
        if(--size == 0)
        {
            head = null;
        }
        else
        {
            node.next.previous= node.previous;
            node.previous.next= node.next;
            
            // When the head is removed, its successor becomes the first element.
            if(head == node)
               head = head.next;
       }
       
       recycleNode(node);
   }

  /** Take a node from the pool, or create one if the pool is empty */
  private final ListNode allocateNode(Object value)
  {
      // Allocation also bumps size and modCount, so every caller must link the node right after.
      modCount ++;
      size ++;
      ListNode result;
      if(this.freeCount == 0)
      {
         result = new ListNode(value);
      }
      else
      {
         result = freeNodes;
         freeNodes = freeNodes.next;
         freeCount --;
         result.value = value;
      }
      
      return(result);
  }

  private final void recycleNode(ListNode node)
   {
       // The pool keeps up to maxFreeCount nodes, or size/poolFactor for large lists. For example,
       // size 2048 with factor 128 allows 16. Nodes past that are dropped.
       if(this.freeCount < maxFreeCount || this.freeCount < size/ this.poolFactor)
       {
          this.freeCount ++;
          node.next = this.freeNodes;
          node.previous = null;
          // Clear the value so a pooled node does not keep the removed object reachable.
          node.value    = null;
          this.freeNodes = node;
       }
   }

   /** Add an object to the list before the first element */
    public void addFirst(Object obj)
    {
        ListNode node = this.allocateNode(obj);
        if(head == null)
        {
          this.linkAsOnly(node);
        }
        else
        {
          // Links before the current head, then makes the new node the head.
          node.next = head;
          node.previous = head.previous;
          head.previous.next = node;
          head.previous = node;
          head = node;
        }
    }
  
   /** Add an object to the list after the last element */
    public void addLast(Object obj)
    {
        this.add(obj);
    }
 

  /** Return the object at the specified index */
    public Object get(int pos)
    {
       return(nodeAt(pos).value);
    }
  
     public  int keys(Object keyArray[])
    {
        return(this.copyInto(keyArray, 0));
    }

  /**  Return the size of the list */
    public int size()
    {
        return(this.size);
    }
    
      /** Utility method to get the element at the specified index. Do not use outside core classes. */
    ListNode nodeAt(int pos)
    {
       // Valid positions are 0 to size-1.
       if(pos < 0 || pos >= size)
           throw new IndexOutOfBoundsException("Linkedlist does not have an entry "+ pos
                                               + ". Size is " + size);

       ListNode node = head;
       int i;
      
       // Walks from the nearer end. For example, with size 10 and pos 7, it takes 3 steps backward
       // from head: 9, 8, 7.
       if(pos <= (size >>> 1))
       {
           for(i = 0; i<pos; i++)
           {
              node = node.next;
           }
       }
       else
       {
           pos = size - pos;
           for(i = 0; i<pos; i++)
           {
               node = node.previous;
           }
       }
       
       return(node);
    }
    
  // Add a node to the end of the list (just before the head of the circle)
    private boolean insertFirst(ListNode node)
    {
        boolean added = true;
        if(head == null)
        {
          added = linkAsOnly(node);
        }
        else
        {
          node.next= head;
          // node.previous must be read before head.previous is overwritten. The old last node is
          // then reached through it.
          node.previous = head.previous;
          head.previous= node;
          node.previous.next = node;
        }
      
        return(added);
    }

  // Link a node as the only node in the list
    private boolean linkAsOnly(ListNode obj)
    {
        head= obj;
        obj.next= obj;
        obj.previous = obj;
        return(true);
    }
    
  // Find the first node holding an object equal to the supplied one
    private final ListNode findNode(Object obj)
    {
        ListNode currentNode= this.head;
        // The list is circular with no null end, so the walk is bounded by size.
        int len = this.size;
      
        // null is searched separately so equals is never called on null.
        if(obj == null)
        {
           for(int i = 0; i<len; i++)
           {
                if(currentNode.value == null)
                {
                    return(currentNode);
                }
                else
                {
                    currentNode = currentNode.next;
                }
            }
            return(null);
        }
        else
        {
           for(int i = 0; i<len; i++)
            {
                if(obj == currentNode.value || obj.equals(currentNode.value))
                {
                    return(currentNode);
                }
                else
                {
                    currentNode = currentNode.next;
                }
            }
            
            return(null);
        }
    }

  /** Remove the element at the specified index */
    public Object removeAt(int index)
    {
        ListNode node = this.nodeAt(index);
        Object obj = node.value;
        this.unlinkNode(node);
        return(obj);
    }
    
    public boolean isEmpty()
    {
        return(size == 0);
    }
    
    public Object getFirstKey()
    {
        if(size == 0)
        throw new NoSuchElementException();
        return(head.value);
    }

    public Object getLast()
    {
       if(size == 0)
       throw new NoSuchElementException();
       return(head.previous.value);
    }

    public boolean remove(Object obj)
    {
        ListNode node = this.findNode(obj);
        boolean removed;
        if(node != null)
        {
            this.unlinkNode(node);
            removed = true;
        }
        else
            removed = false;
      
        return(removed);
    }

    /** Remove the first entry from the list*/
    public Object removeFirst()
    {
       if(size == 0)
          throw new NoSuchElementException();
       return(this.removeAt(0));
    }

    /** Clear the list */
    public void clear()
    {
        // Nodes are dropped, not returned to the pool, and freeCount is unchanged.
        modCount++;
        head= null;
        size= 0;
    }

  /** Add the elements of the supplied linked list to this list */
    public boolean addAllFrom(PooledLinkedList linkedList)
    {
          boolean modified = false;
          ListNode node = linkedList.head;
       
           // Bounded by the source's size, because the source list is circular.
           int count = linkedList.size;
           for(int i = 0; i < count; i++)
             {
                 this.add(node.value);
                 node = node.next;
             }

          if(linkedList.size != 0)
             modified = true;
    
          return(modified);
    }

    /** Return an iterator for this Linked List */
    public IIterator iterator()
    {
      return(this.baseIterator());
    }
    
    public  BaseIterator baseIterator()
    {
      // An empty list returns the shared EMPTY iterator.
      return(this.isEmpty() ? BasicIterator.EMPTY : new LinkedListIterator(this, 0));
    }
  
    /** Return an array of the objects in the list */
    public Object[] keys()
    {
        Object objArray[] = new Object[size];
        this.copyInto(objArray, 0);
        return(objArray);
    }

    /** Add all elements of the supplied collection to the end of the list */
    public boolean addAll(Collection group)
    {
        IIterator iter = group.iterator();
        while(iter.hasNext2())
        {
            this.add(iter.next());
        }

        // Returns true even when the group is empty.
        return(true);
    }

    public PooledLinkedList()
    {
        // Pool limits: at least 8 nodes, or size/128 for large lists.
        poolFactor = 128;
        maxFreeCount = 8;
    }
    

  /** Return the elements of the list concatenated and separated by comma in braces */
    public String toString()
    {
        if(size != 0)
        {
            CharArray buffer = new CharArray();

            ListNode currentNode= this.head;
            int len = this.size;
            buffer.appendChar2('{');

            // The last value is written after the loop so no trailing comma is left before the
            // brace.
            for(int i = 0; i<len-1; i++)
            {
               buffer.appendObject(currentNode.value);
               buffer.appendChar2(',');
               currentNode = currentNode.next;
            }

            buffer.appendObject(currentNode.value);
            buffer.appendChar2('}');
            return(buffer.toString());
        }
        else
        {
           return("{}");
        }
    }

  /** Copy the objects of the list into the supplied array starting at the given index */
    public int copyInto(Object keys[], int index)
    {
         // keys needs room for size values starting at index. Returns the count copied.
         ListNode node = this.head;

         for(int i = 0; i<size; i++)
         {
               keys[index]= node.value;
               node = node.next;
               index ++;
         }

         return(this.size);
    }

    public boolean containsKey(Object obj)
    {
        return(this.findNode(obj) != null);
    }

    /** Accessors for the list iterator. */
    static int sizeOf(PooledLinkedList list)
    {
        return(list.size);
    }

    static int modCountOf(PooledLinkedList list)
    {
        return(list.modCount);
    }

    static ListNode nodeAtOf(PooledLinkedList list, int pos)
    {
        return(list.nodeAt(pos));
    }

    static void unlinkFrom(PooledLinkedList list, ListNode node)
    {
        list.unlinkNode(node);
    }

}
