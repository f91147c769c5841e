package prirono.collect.util;

/**
   Hash-based object group.
 */

public final class HashObjectSet implements IndexedSet
{
  /**
   * Each member is a key in the map with PRESENT as its value.
   */
  private final HashMap map;
  private final static Object PRESENT = new Object();
  
  public BasicIterator mapIterator()
  {
      return(map.iterator());
  }
  
   public boolean add(Object obj)
  {
    // true when put reports no previous value, meaning the object was added.
    return(map.put(obj, PRESENT) == null);
  }
  
   public boolean equals(Object set)
   {
       // null is not an instance, so comparing with null gives false.
       return((set instanceof HashObjectSet) &&
                     this.map.equals(((HashObjectSet) set).map));
   }
   
    public boolean addAll(Collection collect)
    {
          boolean result = false;
          IIterator iter = collect.iterator();
          while(iter.hasNext2())
          {
              result |= this.add(iter.next());
          }
          
          return(result);
    }

  /**
   * Returns true if any array element was new to the set.
   */
  public boolean addAllArray(Object objArray[])
  {
    boolean result = false;
    for(int i = 0; i<objArray.length; i++ )
    {
       result |= this.add(objArray[i]);
    }
    
      return(result);
  }

    /**
     * Remove the specified object
     *
     * @param obj The object to remove from the structure
     */
      public boolean remove(Object obj)
    {
       // PRESENT is non-null, so a non-null result means the object was a member.
       return(this.map.remove(obj) != null);        
    }

    /**
     * Return the size of this structure
     *
     * @return The size of this structure
     */
    public int size()
    {
       return(this.map.size());
    }

    /**
     * Return if the structure is empty
     *
     * @return True if the collection is empty
     */
    public boolean isEmpty()
    {
      return(this.map.isEmpty());
    }
    
    public Object getFirstKey()
    {
       return(this.map.getFirstKey());
    }

    /**
     * Create a new set with the specified initial capacity
     *
     * @param defaultSize The initial capacity of the underlying map
     */
    public HashObjectSet(int defaultSize)
    {
        this.map = new HashMap(defaultSize);
    }

    /**
     * Create a new set
     */
    public HashObjectSet()
    {
        this.map = new HashMap();
    }

    /**
     * Return an iterator
     *
     * @return An iterator for this collection
     */
    public IIterator iterator()
    {
      return(this.mapIterator());
    }

    /**
     * Check whether the set contains an object
     *
     * @param obj An object that might be in the set
     * @return True if this set contains the parameter object
     */
    public boolean containsKey(Object obj)
    {
       return(this.map.containsKey(obj));
    }
      /**
     * Copy the keys of this group into the supplied array
     *
     * @return The number of keys
     */
    public int keys(Object keyArray[])
    {
        return(this.map.keys(keyArray, 0));
    }

    /**
     * Removes whichever key the map reports first. No ordering is implied.
     */
    public Object removeFirst()
    {
       Object firstKey = this.map.getFirstKey();
       this.map.remove(firstKey);
       return(firstKey);
    }
    
      public Object[] keys()
    {
        return(this.map.keys());
    }

    /**
     * Delegates to the map, matching equals.
     */
    public int hashCode() 
    {
       return(this.map.hashCode());
    }
}
