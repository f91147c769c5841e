package prirono.collect.util;

import prirono.Assert;
import prirono.TimeSource3;
import prirono.util.HeapLocator;
import prirono.util.KeyValuePair;
import prirono.util.LocatorHeap;

/**
 * A map of entries that are valid until a specified time has been
 * passed. Expired entries are removed from the map as it is accessed.
 */
 
public final class ExpiringMap2 implements MapCollection
{
  /**
   * A heap ordered by expiry time (Long) holds KeyValuePair values. entries maps each key to its
   * heap locator. Both must always hold the same number of items, which expireEntries asserts.
   */
  private final LocatorHeap expiryQueue = new LocatorHeap(Comparators.LONG);
  private final HashMap entries = new HashMap();
  private final TimeSource3 clock;

  /** Removes the entry with the specified key and returns its value,
      or null if there is no such entry. Expired entries are removed first. */
  public final Object removeEntry(Object key)
  {
      // Expire first so an entry past its time is never returned.
      expireEntries();
      HeapLocator locator = (HeapLocator)this.entries.remove(key);
      if(locator == null) return(null);
      KeyValuePair pair = (KeyValuePair)locator.getValue();
      // Remove the heap node as well so the heap and entries stay the same size.
      this.expiryQueue.remove(locator);
      return(pair.second);
  }

  public final Object get(Object key)
  {
     expireEntries();
     Object value = this.entries.get(key);
     // entries stores heap locators, and entryValue unwraps the stored value.
     return(value == null ? null : entryValue(value));
  }

  /** Returns whether the map contains an entry for the specified key */
  public final boolean containsKey(Object key)
  {
     expireEntries();
     return(this.entries.containsKey(key));
  }
  
  /** Returns the keys of the map */
  public final Object[] keys()
  {
      expireEntries();
      return(this.entries.keys());
  }
  
  public final int keys(Object[] keys)
  {
      expireEntries();
      return(this.entries.keys(keys));
  }

  /** Associates the specified object with the specified key, but with
      an expiry time. Note that entries are not necessarily removed as
      soon as their expiry time is reached. */
  public final void putExpiring(Object key, Object value, long time)
  {
      // Dropping any earlier entry keeps one heap node per key. Otherwise the old expiry time
      // could later remove the new entry.
      this.removeEntry(key);
      HeapLocator locator = this.expiryQueue.insert(new Long(time),
                                                         new KeyValuePair(key, value));
      this.entries.put(key, locator);
  }

  /** Returns an iterator for visiting the entries in the map in no particular order */
  public final IMapIterator iterator_2()
  {
      expireEntries();
      return(new KeyRemovingIterator(this));
  }
  

    public final IIterator iterator()
    {
       return(this.iterator_2());
    }
    
    public final IMapIterator mapIterator_2()
    {
       return(this.iterator_2());
    }

  /** Returns the number of entries in the map, including entries that
      have expired but have not been removed yet. */
  public final int size()
  {
        // Does not call expireEntries, so expired but unremoved entries are counted.
        return(this.entries.size());
  }
  
  public final boolean isEmpty()
  {
        return(this.entries.isEmpty());
  }
    
  public final Object getFirstKey()
  {
      expireEntries();
      return(this.entries.getFirstKey());
  }
  
  /** Construct a map based on the supplied clock */
  public ExpiringMap2(TimeSource3 clock)
  {
    this.clock = clock;
  }

  /** Return the expiry queue of the map */
  static LocatorHeap expiryQueueOf(ExpiringMap2 map)
  {
    return(map.expiryQueue);
  }
  
  /** Return the entries of the map */
  static HashMap entriesOf(ExpiringMap2 map)
  {
    return(map.entries);
  }
  
  /** Return the value of an expiring entry. */
 
  final static Object entryValueOf(Object expiringEntry)
  {
     return(entryValue(expiringEntry));
  }
  
  /** Run through the expiry heap and remove any expired first
      entries. */
  public final void expireEntries()
  {
       Assert.checkAssertion(this.expiryQueue.size() == this.entries.size());
       long now = this.clock.now();
       while(!this.expiryQueue.isEmpty())
      {
              HeapLocator locator = this.expiryQueue.min();
              // The heap minimum has the earliest time. Once it lies after now, every other entry
              // does too. An entry whose time equals now is removed.
              if(((Long)locator.getKey()).longValue() > now)
               break;

              Object key = ((KeyValuePair)locator.getValue()).first;
              this.expiryQueue.remove(locator);
              this.entries.remove(key);
            }
  }

    private final static Object entryValue(Object expiringEntry)
  {
      HeapLocator locator = (HeapLocator)expiringEntry;
      KeyValuePair entry = (KeyValuePair)locator.getValue();
      return(entry.second);
  }
}
