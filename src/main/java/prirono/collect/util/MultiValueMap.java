package prirono.collect.util;

import prirono.Assert;

/**
 * A multi-valued map. There may be multiple values for one key. A get operation
 * returns the collection of values for the key.
 */

public final class MultiValueMap  implements Collection, KeyedStore
{
  /**
   * Each key maps to a HashObjectSet of its values. A key never maps to an empty set: removeValue
   * drops the key when its set empties, and valuesOf asserts this.
   */
  private final HashMap map = new HashMap();
  
   /** Associates the specified object as an additional value for the specified key. */
    public boolean putValue(Object key, Object value)
  {
     HashObjectSet values = (HashObjectSet)map.get(key);
     if(values == null)
     {
          values = new HashObjectSet();
          map.put(key, values);
     }
     // Returns false if the value was already present for this key.
     return(values.add(value));
  }
  
   public boolean removeValue(Object key, Object value)
  {
     boolean removed = false;
     HashObjectSet values = (HashObjectSet)this.map.get(key);
     if(values != null)
     {
        if(values.remove(value))
        {
           removed = true;
           // Drop the emptied set so containsKey and size reflect only keys that still have
           // values.
           if(values.isEmpty())
              map.remove(key);
        }
    }
    
      return(removed);
  }
  
  /** Return the list of values for the specified key */
  public Collection valuesOf(Object key)
  {
     // Returns the stored set itself, or null when the key is absent.
     Collection values = (Collection)this.map.get(key);
     Assert.checkAssertion(values == null || !values.isEmpty());
     return(values);
  }
  
  /* Return the keys and values of this map. The entries must be accessed
      using the key() and value() methods of the entry iterator interface.
      Note that the value method will return a collection instead of a
      single value. */
  public MMapIterator entryIterator()
  {
      return(map.iterator());
  }
  
  /** Return a map iterator over the multi-valued map. The value in the
      entries will be a collection of values instead of a single
      value. */
  public MMapIterator mapEntryIterator()
  {
      return(this.map.mapIterator());
  }
  
  /** Return the number of entries in this group reflecting the number of keys */
  public int size()
  {
     // Counts keys, not individual values.
     return(this.map.size());
  }
  
       /** Returns whether this map is empty */
  public boolean isEmpty()
   {
     return(this.map.isEmpty());
   }
   
  /** Check whether a value exists for the specified key */
  public boolean containsKey(Object key)
  {
      // This relies on no key mapping to an empty set.
      return(map.get(key) != null);
  }
  
  public Object[] keys()
  {
        return(map.keys());
  }
  
  /** Return the first key of the map. */
  public Object getFirstKey()
  {
       return(this.map.getFirstKey());
  }
  
      /** Copy the keys of this group into the supplied array */
  public  int keys(Object keyArray[])
  {
      return(this.map.keys(keyArray, 0));
  }


    public Object get(Object key)
    {
        return(this.valuesOf(key));
    }
    
    /** Return an iterator for this group */
    public IIterator iterator()
    {
      return(this.entryIterator());
    }
}
