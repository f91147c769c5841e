package prirono.collect.util;

import java.util.NoSuchElementException;

import prirono.Assert;
import prirono.util.ConcurrentModifiedError;

/** This is a fast class to run through a hashmap in the most efficient manner.
 */
public final class HashMapIterator implements MMapIterator {

   final HashMap map;
   HashNode nextNode = null;
   HashNode prevNode;
   boolean  atStart = true;
   
   /** The last key removed by the iterator. */
   Object lastKey   = null;
   
   /** The last value removed by the iterator. */
   Object lastValue = null;
   
   int expectedModCount;
   
   /** The number of element run through. Fit as a quick way of knowing when no
	 * more results are to be had */
   int index = 0;
   
   /** Construct an iterator on a given map. */
   public HashMapIterator(HashMap map) {
		// modCount is recorded once. Changes not made through removeCurrent are only logged by
		// hasNext2 and next; nothing is thrown.
		expectedModCount = HashMap.getModCount(this.map = map);
		nextNode = HashMap.firstNode(map);
	}
	
	/** {@inheritDoc} */
   @Override
   public boolean hasNext2() {
		if (expectedModCount != HashMap.getModCount(map)) {
			Assert.logAssertion(false, "Concurrent Modification in HashMap's hasNext(). Version is "+ HashMap.getModCount(map) + " expected "+expectedModCount +". Size="+map.size+". Index="+index+" current="+nextNode);
		}
	   // In the atStart state nextNode has not been returned yet, so index < size means more
	   // remain. Otherwise index is nextNode's position. Example: size 3, index 2 gives 3 < 3,
	   // which is false.
	   return atStart ? index < map.size : index+1 < map.size; 
	}

	/** {@inheritDoc} */
	@Override
	public Object next() {
		if (expectedModCount != HashMap.getModCount(map)) {
			Assert.logAssertion(false, "Concurrent Modification in HashMap's nextKey(). Version is "+ HashMap.getModCount(map) + " expected "+expectedModCount +". Size="+map.size+". Index="+index+" current="+nextNode);
		}
		Object ret;
		if (atStart) {
			if (index >= map.size) { throw new NoSuchElementException(); }
			atStart = false;
			lastKey = lastValue = null;
			// nextNode is already the entry to return, set by the constructor or by removeCurrent.
			ret = HashMap.unmaskKey(map, nextNode.key);
		} else {
			HashNode n = HashMap.nextNode(map, nextNode);
			if (n == null) { throw new NoSuchElementException(); }
			prevNode = nextNode;
			nextNode = n;
			index++;
			ret = HashMap.unmaskKey(map, nextNode.key);
		}
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public Object current() {
	    return atStart ? HashMap.unmaskKey(map, lastKey) : HashMap.unmaskKey(map, nextNode.key);
	}

	/** Return the current value. If {@link #atStart}
	 * is set, then return the last removed value, else return the 
	 * current node's value.
	 */
	@Override
	public Object currentValue() {
		return atStart ? lastValue : nextNode.value;
	}

    /** The next value has about the same implementation as the index, apart
	 * from that we return the value instead of the key.
	 */
	@Override
	public Object nextValue() {
		next(); // force index operation, but ignore ret
		return nextNode.value;
	}

	/** Removes the entry whose key was last obtained with {@link #next()}.
	  * If nothing has been obtained since the last removal, the last removed value is returned.
	  * @return The removed value.
	  * @throws NoSuchElementException if there is no current entry.
	  */
	@Override
	public Object remove() {
		if (atStart) { return lastValue; }
		if (nextNode == null) { throw new NoSuchElementException(); } 
		atStart = true;
		lastKey   = nextNode.key;
		lastValue = nextNode.value;
		// Both modCount values are bumped together, so this iterator's own checks keep passing
		// after the removal.
		map.hashAccumulator ^= nextNode.hash;
		expectedModCount++;
		HashMap.setModCount(map, HashMap.getModCount(map) + 1);
		map.size--;
		int pos = HashMap.indexFor(map, nextNode.hash);
		if (map.table[pos] == nextNode) {
			// there was no previous node defined.
			map.table[pos] = nextNode.next;
			// nextNode becomes the following entry while atStart is set, so the next call to next
			// returns it without advancing.
			nextNode = HashMap.nextNode(map, nextNode);
			return lastValue;
		}
		// Without a known predecessor the chain is searched. Failing to reach nextNode means the
		// chain changed outside this iterator.
		if (prevNode == null) {
			prevNode = map.table[pos];
			while (!(prevNode.next == nextNode)) {
				prevNode = prevNode.next;
				if (prevNode == null) {
					throw new ConcurrentModifiedError();
				}
			}
		}
		prevNode.next = nextNode.next;
		nextNode = HashMap.nextNode(map, nextNode);
		return lastValue;
	}
	
       @Override
       public int size2() {
	return map.size;
}
}
