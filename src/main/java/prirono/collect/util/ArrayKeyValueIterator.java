package prirono.collect.util;

/** A class similar to ArrayIterator, which additionally looks up the value of each key in a map.
 */
public final class ArrayKeyValueIterator extends ArrayIterator implements IMapIterator {

	/** The map which holds the values from the key. */  
	final KeyedStore map;

	/** Create an iterator over the keys, with values looked up in the map. */
	public ArrayKeyValueIterator(Object[] items, KeyedStore map) {
		super(items);
		this.map = map;
	}

	/** Return the next value in line. */
	@Override
	public Object nextValue() {
		// Each value costs a map lookup. A key missing from the map yields null.
		return map.get(next());
	}
	
	/** Return the current element in line. */
	@Override
	public Object currentValue() {
		return map.get(current());
	}


}
