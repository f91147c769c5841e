package prirono.collect.util;

/** Node of a PooledLinkedList */
public final class ListNode
{
   /**
    * Package-level links. While a node sits in the pool, only next is used and previous and value
    * are null.
    */
   ListNode previous, next;
   Object   value;
   
    /** Create a node holding the supplied value. */
    public ListNode(Object value)
    {
        this.value = value;
    }
    
}
