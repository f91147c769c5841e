/*
 * Set whose elements are the keys of a RedBlackTreeMap built with the supplied comparator, each
 * mapped to one shared placeholder value. Membership, counting, key copying and iteration all
 * delegate to that map, and removeFirst takes the map's first key and then removes it.
 */
package prirono.collect.util;

public final class SortedObjectSet implements IndexedSet
{
   private static final Object PRESENT = new Object();
   private final RedBlackTreeMap map;

   public void clear()
   {
      this.map.clear();
   }

   public BasicIterator sortedIterator()
   {
      return(map.iterator());
   }
   
   public boolean add(Object key)
   {
        // Reports true only when the map's put returned null; every stored value is the non-null
        // placeholder.
        return(map.put(key, PRESENT) == null);
   }

   public boolean equals(Object set)
   {
       // Only another SortedObjectSet can be equal, decided by the backing maps' equals.
       return(set != null && (set instanceof SortedObjectSet) && this.map.equals(((SortedObjectSet) set).map) );
   }

   public boolean containsKey(Object key)
   {
      return(map.containsKey(key));
   }

   public int keys(Object keyArray[])
   {
      return(map.copyKeysTo(keyArray, 0));
   }
    
     public SortedObjectSet(ObjectComparator comparator)
    {
          this.map = new RedBlackTreeMap(comparator);
    }
    
     public IIterator iterator()
    {
       return(this.sortedIterator());
    }
    
    /**
     * Return the size of this structure
     *
     * @return The size of this structure
     */
    public int size()
    {
        return map.size();
    }

    public boolean isEmpty()
    {
       return(this.map.isEmpty());
    }
    
    public Object getFirstKey()
    {
       return(this.map.getFirstKey());
    }
    
   
    public boolean addAll(Collection group)
    {
       boolean modified = false;
       IIterator iter = group.iterator();
       while(iter.hasNext2())
       {
           // Every element is added even after a change has been seen; the OR makes the result
           // true if any add reported a new element.
           modified|= this.add(iter.next());
       }
       
       return(modified);
    }
    
    public boolean remove(Object key)
    {
       return(this.map.remove(key) != null);
    }

    public Object[] keys()
    {
        return(this.map.keys());
    }
    
      public Object removeFirst()
    {
       Object first = this.map.getFirstKey();
       this.map.remove(first);
       return(first);
    }    
}
