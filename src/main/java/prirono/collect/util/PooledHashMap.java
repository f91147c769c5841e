package prirono.collect.util;

import prirono.util.HeapLocator;
import prirono.util.HeapLocator2;
import prirono.util.LocatorHeap;

/**
 * Hash map whose entries are also kept in a locator heap ordered by the given comparator.
 * Each locator holds the map value as its heap key and the map key as its heap value.
 * Up to 16 released locators are pooled for reuse.
 */
public final class PooledHashMap implements MapCollection {
   private final LocatorHeap order;
   private final HashMap index = new HashMap();
   /**
    * At most 16 locators are kept in the pool; extra ones are dropped in recycle.
    */
   private final CircularArrayList pool = new CircularArrayList( 16 );
   
   /** Creates an empty map.
    * @param comparator The comparator used to order the heap.
    */
   public PooledHashMap( ObjectComparator comparator )
   {
      order = new LocatorHeap( comparator );
   }
   
   /**
    * Returns the number of entries.
    */
   @Override
   public int size() {
      return index.size();
   }
   
   
   /**
    * Returns true if this map is empty.
    * @return true if this map is empty.
    */
   @Override
   public boolean isEmpty()
   {
      return index.isEmpty();
   }
   
   
   /**
    * Returns true if the map contains key
    * @param key The key being tested.
    * @return true if the map contains key
    */
   @Override
   public boolean containsKey( Object key )
   {
      return index.containsKey( key );
   }
   
   
   /**
    * Returns the value to which this key is mapped.
    * @param key The key looked up.
    * @return The value of the key. null if not found.
    */
   @Override
   public Object get( Object key )
   {
      // The index maps each key to its locator. The map value is the locator's heap key.
      final HeapLocator locator = ( ( HeapLocator )index.get( key ) );
      return locator == null ? null : locator.getKey();
   }
   
   
   public Object put( Object key, Object value )
   {
      final HeapLocator l = ( ( HeapLocator )index.get( key ) );
      Object ret = null;
      if( l != null )
      {
         ret = l.getKey();
         l.setKey( value );
         // The ordering key has changed, so the locator's place in the heap must be refreshed.
         order.reposition( l );
      }
      else
      {
         final HeapLocator locator = newEntry( key, value );
         index.put( key, locator );
         order.insertLocator( locator );
      }
      return ret;
   }
   
   /**
    * data is the map key and becomes the heap value; location is the map value and becomes the
    * heap key.
    */
   private HeapLocator newEntry( Object data, Object location )
   {
      final HeapLocator locator;
      if( pool.isEmpty() )
      {
         locator = new HeapLocator2( location, data );
      }
      else
      {
         locator = ( ( HeapLocator )pool.removeLast() );
         locator.setValue( data );
         locator.setKey( location );
      }
      return locator;
   }
   
   
   private void recycle( HeapLocator l )
   {
      // Pooled locators have their key and value cleared, so they do not keep removed objects
      // reachable.
      if( pool.size() < 16 )
      {
         pool.add( l );
         l.setKey( null );
         l.setValue( null );
      }
   }
   
   
   /**
    * Removes the minimum entry of the heap and returns its key.
    *
    * @return The removed key, or null if the map is empty.
    */
   public Object pollFirstKey()
   {
      Object ret = null;
      if( !order.isEmpty() )
      {
         final HeapLocator locator = order.extractMin();
         // The map key is read before recycle clears the locator, and is then used to drop the
         // index entry.
         ret = locator.getValue();
         recycle( locator );
         index.remove( ret );
      }
      return ret;
   }
   
   public Object firstValue()
   {
      return order.minKey();
   }
   
   
   /** Returns the key of the minimum entry of the heap.
    *  @return The key, or null if the map is empty.
    */
   @Override
   public Object getFirstKey()
   {
      final HeapLocator l = order.min();
      return l == null ? null : l.getValue();
   }
   
   
   public Object removeValue( Object obj )
   {
      // obj is a map key. The return value is the map value held in the locator.
      final HeapLocator l = (HeapLocator)index.remove( obj );
      if( l == null ) return null;
      order.remove( l );
      // This must run before recycle, which clears the locator.
      obj = l.getKey();
      recycle( l );
      return obj;
   }
   
   
   @Override
   public IMapIterator mapIterator_2()
   {
      // Values seen through these iterators are the HeapLocator objects, not the map values.
      return index.mapIterator();
   }
   
   
   /**
    * Copies all the keys to the array starting at offset.
    * All keys must fit into the array passed in.
    * @param keyArray The array to be filled with the
    * keys from this Map.
    * @param offset The first index written.
    * @return The result of the underlying map's copy.
    */
   public int copyKeysTo( Object[] keyArray, int offset )
   {
      // All keys must fit into keyArray starting at offset.
      return index.keys( keyArray, offset );
   }
   
   
   @Override
   public int keys( Object[] keyArray )
   {
      return copyKeysTo( keyArray, 0 );
   }
   
   
   @Override
   public IIterator iterator()
   {
      return iterator_2();
   }
   
   
   @Override
   public IMapIterator iterator_2()
   {
      return index.iterator();
   }
   
   @Override
   public Object[] keys()
   {
      final Object[] ret = new Object[ size() ];
      copyKeysTo( ret, 0 );
      return ret;
   }
}
