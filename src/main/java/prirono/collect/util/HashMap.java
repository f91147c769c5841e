package prirono.collect.util;

import java.util.NoSuchElementException;

import prirono.Assert;
import prirono.Logger;
import prirono.util.ByteOrderUtil;
import prirono.util.CharArray;

/** A variant of Hashtable (and java.util.HashMap), with some optimizations:
 * <ul> 
 * <li>It doesn't implement Map, so it doesn't create lots of temporary objects.</li>
 * <li>Use the mapIterator() method for a fast iterator over keys and values.</li>
 * <li>The class _can_ store null keys and values
 * (see {@link HashMap#put(Object,Object)})</li>.
 * </ul>
 */

public final class HashMap implements BaseMap {

   /** A placeholder used internally in order to mask null keys */
   private final static Object NULL_KEY = new NullKeySentinel();

   /** Used by the iterators to detect concurrent changes */
   private int modCount = 0;

   /** The number of map entries */
   volatile int size = 0;

   /** The current hashCode of the map. This is maintained as the
    * exclusive-or of the hash codes of all the keys, starting from a fixed seed.
    */
   volatile int hashAccumulator = 1052688;

   /** A threshold to control the hashtable grow size */
   private int threshold;

   /** The loading factor for this set */
   private final float loadFactor;

   /** The main hashtable storage */
   volatile HashNode[] table;

   /** Clear the map. */
   public void clear() {
      // Returning early on an empty map skips the table scan and leaves modCount unchanged. The
      // table keeps its length; only its buckets are cleared.
      if (size == 0) { return; }
      for (int i = 0; i < table.length; i++) {
         table[i] = null;
      }
      // The seed must match the field initializer, so a cleared map has the same hash code as a
      // new empty map.
      hashAccumulator = 1052688;
      modCount++;
      size = 0;
   }

   /** Return whether a key exists in the map. */
   @Override
   public boolean containsKey(Object key) {
      if (isEmpty()) {
         return false;
      }
      // A null key is stored as NULL_KEY so that hashCode and equals can be called on every key.
      // Every lookup must mask in the same way to find it.
      key = maskNull(key);
      int hash = key.hashCode();
      int idx = indexFor(hash);
      HashNode e = table[idx];
      while (e != null) {
         // Comparing the stored hash first avoids most equals calls on colliding entries in a
         // chain.
         if (hash == e.hash && (key == e.key || key.equals(e.key))) { return true; }
         e = e.next;
      }
      return false;
   }

/**
    * Removes the first entry whose value is the same as or equal to the given value.
    * @return true if an entry was removed.
    */
    public boolean removeValue(Object value) {
      // This scans every bucket, so the cost grows with the table length as well as the size. It
      // returns right after the remove, so the chain is never walked after it has changed.
      for (int i = 0; i < table.length; i++) {
         HashNode e = table[i];
         while (e != null) {
            if (value == e.value || (value != null && value.equals(e.value))) {
               remove(e.key);
               return true;
            }
            e = e.next;
         }
      }
      return false;
   }

   /** Return true if the maps contain the same keys and values.
	 */
	@Override
	public boolean equals(Object that) {
	   if (that == null) { return false; }
	   if (!(that instanceof HashMap)) {
	   	// this collection cannot equals that collection
	   	return false;
	   }
	   if (this == that) {
	      // same collection object
	      return true;
	   }
	   HashMap that2 = (HashMap) that;

	   // These are cheap rejections. Equal accumulators do not prove equal keys, because different
	   // key sets can XOR to the same value, so the full walk below is still needed.
	   if (hashAccumulator != that2.hashAccumulator) {
	      // different underlying collections
	      return false;
	   }
	   // With equal sizes and unique keys in each map, finding every entry of this map in that map
	   // with an equal value is enough.
	   if (size != that2.size) {
	      // different sizes
	      return false;
	   }
	   for (int i=0; i < this.table.length; i++) {
		   HashNode n = this.table[i];
		   while (n != null) {
			   // The other map may have a different table length, so the bucket is computed with
			   // that map's own indexFor.
			   int thatIndex = that2.indexFor(n.hash);
			   HashNode hn2 = that2.table[thatIndex];
			   while (true) {
				   if (hn2 == null) {
					   // could not find key
					   return false;
				   }
				   // Stored keys are masked and never null, so calling equals on them is safe.
				   if (n.hash == hn2.hash && (n.key == hn2.key || n.key.equals(hn2.key))) {
					   if (n.value == hn2.value || (n.value != null && n.value.equals(hn2.value))) {
						   // ok, we have found a matching key and value.
						   break;
					   } else {
						   // value don't match
						   return false;
					   }
				   }
				   hn2 = hn2.next;
			   }
			   n = n.next;
		   }
	   }
	   // we have ran through the whole map, checked keys and values. That + hash and size tests
	   // sort of indicates that it is the same map.
	   return true;
	}

   /** 
    * The hash code is the exclusive-or of the hash codes of all the keys,
    * starting from a fixed seed.
    */
   @Override
   public int hashCode() {
      // XOR does not depend on insertion order. Values are ignored, so maps differing only in
      // values share a hash code, which stays consistent with equals.
      return hashAccumulator;
   }

   /** Return the keys as an array. */
   @Override
   public Object[] keys() {
      Object[] ret = new Object[size];
      keys(ret, 0);
      return ret;
   }

   /** Copy all keys in the map to the array, starting at index 0. */
   @Override
   public int keys(Object[] array) {
      return keys(array, 0);
   }

   /** Copy all elements in the map to the
    * array. The array _must be_ of a large enough size.
    * @return The number of elements in the map.
    */
    public int keys(Object array[], int pos) {
      // Keys come out in bucket order, then chain order. This is the same order as
      // firstNode/nextNode and values(Object[],int).
      int l = table.length;
      int start = pos;
      for (int i = 0; i < l; i++) {
         for (HashNode e = table[i]; e != null; e = e.next) {
            // The array must have room for size entries starting at pos, otherwise
            // ArrayIndexOutOfBoundsException is thrown.
            array[pos++] = unmaskNull(e.key);
         }
      }
      if (size != (pos - start)) {
         Assert.checkAssertion(false, "Probably concurrent error in hashmap. Size " + size + ", but found " + pos);
      }
      // This returns size, not the number of slots actually written.
      return size;
   }

   /** For debugging and diagnostics. */
   public boolean checkHashcodes() {
	   boolean ret = false;
	   int count = 0;
	   for (int i = 0; i < table.length; i++) {
		   HashNode e = table[i];
		   while (e != null) {
			   // Seeing more nodes than size means a chain loops back on itself, and the walk
			   // would otherwise never end.
			   if (count > size) {
				   Logger.logLevel((Object) ("Detected loop in the linked list. Seen "+count+" elements, but map got "+size+"\nIn map entry "+i+" of "+table.length), 5, "HashMap");
				   return ret;
			   }
			   if (e.key == null) {
				   Logger.logLevel((Object) ("Key is null in hashmap: "+e+" with old hashcode 0x"+Integer.toHexString(e.hash)), 5, "HashMap");
				   return ret;
			   }
			   // A key whose hashCode changed after insertion sits in the bucket of its old hash,
			   // so get and remove can no longer find it.
			   int newHash = e.key.hashCode();
			   if (e.hash != newHash) {
				   Logger.logLevel((Object) ("Hashcode of key "+e.key+" in hashmap changed from 0x"+Integer.toHexString(e.hash)+" to 0x"+Integer.toHexString(newHash)), 5, "HashMap");
				   return ret;
			   }
			   e = e.next;
			   count ++;
		   }
	   }
	   if (count != size) {
		   Logger.logLevel((Object) ("Number of keys "+size+" but found "+count), 5, "HashMap");
	   } else {
		   ret = true;
	   }
	   return ret;
   }
   /** Return the value for a given key.
     * @return the value, or null if either the value of the key is null
     * or the key cannot be found.
     */
   @Override
   public Object get(Object key) {
      // Returns null both for a missing key and for a key mapped to null. Use containsKey to tell
      // them apart.
      key = maskNull(key);
      int hash = key.hashCode();
      int idx = indexFor(hash);
      HashNode e = table[idx];
      while (e != null) {
         if (hash == e.hash &&
             (key == e.key || key.equals(e.key))){

            return e.value;
         }
         e = e.next;
      }
      return null;
   }

   /** Get a key and return the given object instance stored in the map. This is
    * useful if a specific object instance is required. When containsKey returns
    * true, the passed key might be another (although equal) instance. This method
    * will return the stored instance.
    */
   public Object getKey(Object key) {
      if (key == null) { return null; }
      int hash = key.hashCode();
      int idx = indexFor(hash);
      HashNode e = table[idx];
      while (e != null) {
         if (hash == e.hash &&
             (key == e.key || key.equals(e.key))){

            return unmaskNull(e.key);
         }
         e = e.next;
      }
      return null;
   }

   /** Put the value only if the key is not already mapped.
    * @return the existing value if the key is mapped, else the result of {@link #put(Object,Object)}.
    */
	public Object putWeak(Object key, Object value) {
		// Two lookups are needed because get alone cannot tell an absent key from one mapped to
		// null.
		if (containsKey(key)) {
			return get(key);
		}
		return put(key, value);
	}

   /**
    * Grows to at least size+additional and by at least half. Example: threshold 12, size 10,
    * additional 5 gives resize(max(15, 18)) = 18.
    */
   public void capacityCheck(int additional) {
      if (size+additional > threshold) {
         // must rehash
         resize(Math.max(size+additional, threshold*3/2));
      }
   }

   /**
    * Return a fast map iterator over the keys and values.
    * The shared empty iterator is returned if the map is empty.
    */
    @Override
    public MMapIterator iterator() {
      if (isEmpty()) {
         return MMapIterator.EMPTY;
      }
      return new HashMapIterator(this);
   }

   /**
    * Java % keeps the sign of the dividend, so a negative hash is shifted into range 0..length-1.
    * Example: hash -7 with length 13 gives -7 + 13 = 6.
    */
   private int indexFor(int hash) {
      int idx = hash % table.length;
      if (idx < 0) {
         idx = idx + table.length;
      }
      return idx;
   }

   /** The index for a given hashcode.
	 * Index has to be a number between 0 and table.length.
	 */
	static int indexFor(HashMap map, int hash) {
	   return map.indexFor(hash);
	}

   private Object maskNull(Object object) {
      return object == null ? NULL_KEY : object;
   }

   private Object unmaskNull(Object object) {
      return object == NULL_KEY ? null : object;
   }


   /** Insert a key and a value into the map. Assumes that the key is
    * already masked (not null) and not yet present in the map.
    */
    private void insert(Object key, Object value, int hash, int idx) {
      // The new node goes at the head of the chain. The caller must already have checked that the
      // key is absent, or the key ends up stored twice.
      table[idx] = new HashNode(key, hash, value, table[idx]);
      // remove XORs the same hash out again, which restores the accumulator.
      hashAccumulator ^= hash;
      modCount++;
      size++;
      if (size > threshold) {
         rehash();
      }
    }

   /** Rehash the table in order to increase the storage size by half.
    */
   public void rehash() {
      // Example: threshold 12 becomes 18, and the table length becomes capacityFor(18,
      // loadFactor).
      resize(threshold*3/2);
   }

   private void resize(int newSize) {

      // The floor of 4 keeps small maps growing: threshold 1 would give 1*3/2 = 1 forever.
      threshold = Math.max(4, newSize);
      // Nodes are relinked into a new order, so open iterators must see a changed modCount.
      modCount++;

      // save the old table
      HashNode[] oldTable = table;

      // Allocate a new table
      table = new HashNode[capacityFor(threshold,loadFactor)];

      // Nodes are moved, not copied, and chains come out reversed. indexFor already uses the new
      // table length, so it must run after table is replaced.
      for (int j = 0; j < oldTable.length; j++) {
         HashNode n = oldTable[j];
         while (n != null) {
            HashNode next = n.next;
            int pos = indexFor(n.hash);
            n.next = table[pos];
            table[pos] = n;
            n = next;
         }
      }
   }

   /** Put a key/value pair into the map. This operation returns the old value
    * if the key existed in the mapping, or null if it did not exist.
    * This means that it may return <code>null</code> even if a mapping was made.
    *
    *  @param key Key to create mapping. The mapping may be null.
    *  @param value The value to map to. May be null.
    *  @return existing value of key, or null it it did not exist. Note that
    *   null may be returned even if a mapping from key to null was made.
    */
   @Override
   public Object put(Object key, Object value) {
      key = maskNull(key);
      int hash = key.hashCode();
      int idx = indexFor(hash);
      HashNode e = table[idx];
      while (e != null) {
         if (hash == e.hash && (key == e.key || key.equals(e.key))) {
            Object oldValue = e.value;
            e.value = value;
            return oldValue;
         }
         e = e.next;
      }
      insert(key, value, hash, idx);
      return null;
   }

   /** Put all entries of the given map into this map. */
   @Override
   public void putAll(MapCollection m) {
      // Taking entries from this map itself would modify it while iterating it. Presizing by the
      // size difference is a lower bound, since keys may overlap.
      if (m != null && !m.isEmpty() && this != m) {
         capacityCheck(Math.max(0, m.size() - size));
         IMapIterator mi = m.mapIterator_2();
         while (mi.hasNext2()) {
            put(mi.next(), mi.currentValue());
         }
      }
   }

   /** Put all entries of the given map using {@link #putWeak(Object,Object)}. */
	public void putAllWeak(MapCollection m) {
		// Unlike putAll, there is no null check and no presizing.
		IMapIterator mi = m.mapIterator_2();
		while (mi.hasNext2()) {
			Object key = mi.next();
			Object val = mi.currentValue();
			putWeak(key, val);
		}
	}

   /** Return the first key in the iteration.
    * @throws java.util.NoSuchElementException if the map is empty.
    */
   @Override
   public Object getFirstKey() {
      HashNode first = firstNode();
      if (first == null) { throw new NoSuchElementException(); }
      return unmaskNull(first.key);
   }

   /** Return the first value in the iteration.
    * @throws java.util.NoSuchElementException if the map is empty.
    */
   public Object getFirstValue() {
		HashNode first = firstNode();
		if (first == null) { throw new NoSuchElementException(); }
		return first.value;
	}

   /**
    * Returns the head of the lowest non-empty bucket, or null when the map is empty.
    */
   private HashNode firstNode() {
      HashNode ret = null;
      if (size != 0) {
         // find the first non-empty list
         for (int i = 0; i < table.length; i++) {
            if (table[i] != null) {
               return table[i];
            }
         }
         return ret;
      }
      return ret;
   }

   private HashNode nextNode(HashNode current) {
      if (current == null) {
         return null;
      }
      if (current.next == null) {
         // end of list - search for first item in the next table position
         int idx = indexFor(current.hash)+1;
         for (int i = idx; i < table.length; i++) {
            if (table[i] != null) {
               return table[i];
            }
         }
         return null;
      }
      return current.next;
   }

   /** Return a compact map with the same content: the shared empty map,
    * a single entry map, or this map itself.
    */
   public MapCollection fixMap() {
      // The single-entry result is a copy and does not follow later changes to this map. Its key
      // is unmasked, so a null key stays null.
      MapCollection ret = this;
      if (size == 0) {
         ret = MapCollection.EMPTY2;
      } else if (size == 1) {
         HashNode first = firstNode();
         ret = new SingleEntryMap(unmaskNull(first.key), first.value);
      }
      return ret;
   }

	/** Return the current threshold of the storage. */
	public int capacity() {
	    // This is the threshold, not the table length; the table length is threshold/loadFactor,
	    // made odd.
	    return threshold;
	}

   /** Return true if the map has no entries.
     */
	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

   /** Remove an entry given by a key. Return the removed element.
	 */
   @Override
   public Object remove(Object key) {
      key = maskNull(key);
      int hash = key.hashCode();
      int idx = indexFor(hash);
      HashNode e = table[idx];
      // previous == e means the match is the bucket head, which is unlinked through table[idx].
      HashNode previous = e;
      while (e != null) {
         if (hash == e.hash && (key == e.key || key.equals(e.key))) {
            // found it.
            if (previous == e) {
               table[idx] = e.next;
            } else {
               previous.next = e.next;
            }

            hashAccumulator ^= e.hash;
            modCount++;
            size--;
            // Returns null both for a missing key and for a key that was mapped to null.
            return e.value;
         } else {
            previous = e;
            e = e.next;
         }
      }
      return null;
   }


   /** Return the number of elements in the collection. */
   @Override
   public int size() {
   	return size;
   }

   /** Return the map iterator. */
   @Override
   public IMapIterator iterator_2() {
      return iterator();
   }

   /** For map collections, return the masked key-value pairs. */
   @Override
   public IMapIterator mapIterator_2() {
   	return mapIterator();
   }

   
   /** For map collections, return the masked key-value pairs. */
	@Override
	public MMapIterator mapIterator() {
      return iterator();
   }

   /** Return a readable representation of the map. */
   @Override
   public String toString() {
      CharArray buffer = new CharArray(size * 4 * 2 + 8);
      int l = table.length;
      if (size == 0) {
         return "{}";
      }
      buffer.appendChar('{');
      for (int i = 0; i < l; i++) {
         for (HashNode e = table[i]; e != null; e = e.next) {
            // Keys are printed as stored, so a null key appears as NULL_KEY's string form.
            buffer.appendObject(e.key).appendChar('=').appendObject(e.value).appendChar(',');
         }
      }
      // drop the trailing comma
      buffer.removeLast(1);
      // size is at least 1 here, so at least one trailing comma was removed.
      buffer.appendChar('}');
      return buffer.toString();
   }

   /** Return true if all keys of the passed collection are in the map. */
   public boolean containsAllKeys(Collection collection) {
      IIterator i = collection.iterator();
      while (i.hasNext2()) {
         if (!containsKey(i.next())) {
            return false;
         }
      }
      return true;
   }

   /** Remove all keys from the passed collection. */
	public void removeAll(Collection collection) {
		IIterator i = collection.iterator();
		while (i.hasNext2()) {
			Object key = i.next();
			remove(key);
		}
	}
	
	/** Create the map from the entries of an iterator. */
	public HashMap(IMapIterator mapIterator) {
		// Presizing to the iterator's size2 avoids rehashing during the puts.
		this(mapIterator.size2());
		while (mapIterator.hasNext2()) {
			put(mapIterator.next(), mapIterator.currentValue());
		}
	}   
	
   /**
    * Create a copy of another map.
    */
   public HashMap (HashMap other) {
   	// The copy has its own nodes but shares key and value objects with the other map. Its modCount
   	// starts at 0.
   	this(other.size, other.loadFactor);
   	hashAccumulator = other.hashAccumulator;
   	size = other.size;

   	HashNode[] otherTable = other.table;
	   for (int oi = 0; oi < otherTable.length; oi++) {
		   for (HashNode on = otherTable[oi]; on != null; on = on.next) {
		      // The bucket is recomputed because the new table length may differ from the other
		      // map's.
		      int pos = indexFor(on.hash);
		      table[pos] = new HashNode(on.key, on.hash, on.value, table[pos]);
		   }
	   }
	}

   
   /** Construct a hash table. @param loadFactor How full the hashtable
    * is allowed to get before the storage is increased.
    * @see java.util.HashMap
    */
   public HashMap(int initialSize, float loadFactor) {
      // Zero or a negative size becomes 1, so the table always has at least one bucket.
      this.threshold  = Math.max(initialSize, 1); // in case of zero
      this.loadFactor = loadFactor;
      this.table = new HashNode[capacityFor(threshold,loadFactor)];
   }

   /**
    * Example: cap 12, lf 0.75 gives 16 | 1 = 17. Taking the max with cap keeps the table at least
    * cap long when lf is above 1.
    */
   private static final int capacityFor(int cap, float lf) {
      // the table length is always odd
      return Math.max((int)(cap / lf), cap) | 1;
   }


   /** Construct a hash table.*/
   public HashMap(int size) {
      this(size, 0.75f);
   }

   /** Construct a hash table with default load factor (0.75f) and initial size (13). */
   public HashMap() {
      this(13, 0.75f);
   }

   /** Create the map from the entries of another map. */
	public HashMap(MapCollection m) {
		this(m.mapIterator_2());
	}

   /**
    * These package-level accessors let HashMapIterator read and update the map's private iteration
    * state.
    */
   static int getModCount(HashMap map) {
      return map.modCount;
   }
   static void setModCount(HashMap map, int modCount) {
      map.modCount = modCount;
   }
	static Object unmaskKey(HashMap map, Object object) {
	   return map.unmaskNull(object);
	}
    static HashNode firstNode(HashMap map) {
        return map.firstNode();
    }

    static HashNode nextNode(HashMap map, HashNode node) {
        return map.nextNode(node);
    }

	/** Get a random key out of the map.
	 * The key is a random key from an arbitrary point in the map,
	 * and should provide a good method of obtaining objects for distributing
	 * or copying tests.
	 * @throws NoSuchElementException In case the map is empty.
	 */
	public Object getRandomKey() {
		// An empty map throws NoSuchElementException from randomNode.
		HashNode randomNode = randomNode();
		return unmaskNull(randomNode.key);
	}

	/** Return a collection with a list of random keys.
	 * @param numberRequested The number of random keys requested.
	 * @return A collection of keys, at most as many as the map holds.
	 */
	public Collection getRandomKeys(int numberRequested) {
		// The count is clamped to 0..size.
		int max = numberRequested;
		if (max > this.size) {
			max = this.size;
		}
		if (max < 0) {
			max = 0;
		}
		CircularArrayList ret = new CircularArrayList(max);
		if (max == 0) {
			return ret;
		}

		// Only the start is random. The keys form a consecutive run in iteration order, wrapping
		// to firstNode, so with max <= size no key repeats on an unchanged map.
		HashNode rand = randomNode();
		for (int i=0;i<max;i++) {
			ret.add(unmaskNull(rand.key));

			// next
			rand = nextNode(rand);
			if (rand == null) {
				// start with first node
				rand = firstNode();
			}
		}
		return ret;
	}

	/** Return some random node.
	 * How?
	 * <p>We first look in a random place in the map storage to find a list - if nothing
	 * is found, we search for a non-empty list after this. If nothing is still found, no
	 * elements are in the map and an exception is thrown.
	 * <p> Secondly, we want a random item in the list. We loop once to calc the size of the list,
	 * and then step to a randomly selected position [0, size-1].
	 */
	private HashNode randomNode() {
		// Two passes cover the table: from the random index to the end, then from 0.
		int numberOfLoops = 2;
		HashNode foundNode = null;
		int i = ByteOrderUtil.random.nextInt(table.length);
		for (int l=0;l<numberOfLoops && foundNode == null;l++) {
			for (;i<table.length;i++) {
				if (table[i] != null) {
					foundNode = table[i];
					break;
				}
			}
			// continue search from beginning of the table.
			i = 0;
		}
		if (foundNode == null) {
			throw new NoSuchElementException();
		}
		int listSize = 0;
		HashNode traverse = foundNode;
		while (traverse != null) {
			listSize++;
			traverse = traverse.next;
		}
		// The choice is uniform only within the chosen chain. A chain after a long run of empty
		// buckets is picked more often.
		int steps = ByteOrderUtil.random.nextInt(listSize);
		for (int j=0;j<steps;j++) {
			foundNode = foundNode.next;
		}
		return foundNode;
	}


	public int values(Object[] array) {
		return values(array, 0);
	}


	/** Fill in the values from all elements into the array.
	 * @param array Values from keys will be put into the
	 * array, with an offset of what is given by pos. The array must contain sufficient space.
	 */
	public int values(Object[] array, int pos) {
	   int l = table.length;
	   int start = pos;
	   for (int i = 0; i < l; i++) {
	      HashNode e = table[i];
	      while (e != null) {
			   array[pos++] = e.value;
			   e = e.next;
	      }
	   }
	   // A mismatch means the table changed during the copy. Returned is size, not slots written.
	   if (size != (pos - start)) {
		   Assert.checkAssertion(false, "Probably concurrent error in hashmap. Expected "+size+" was "+(pos-start));
	   }
	   return size;
	}

	/** <p>Return the values as an array. */
	public Object[] values() {
		Object[] ret = new Object[size];
		values(ret, 0);
		return ret;
	}

    public boolean containsValue(Object value) {
        if (isEmpty()) {
            return false;
        }
        int l = table.length;
        // Null is handled separately so that equals is never called on null.
        if (value==null) {
            for (int i = 0; i < l; i++) {
                for (HashNode e = table[i] ; e != null ; e = e.next) {
                    if ((e.value==null)) {
                        return true;
                    }
                }
            }
        } else {
            for (int i = 0; i < l; i++) {
                for (HashNode e = table[i] ; e != null ; e = e.next) {
                    if ((value==e.value)
                        || (value.equals(e.value))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
