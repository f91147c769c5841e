package prirono.collect.util;

/** <p>A modifiable map: a {@link MapCollection} whose entries can be put and removed, with map iterators
 * that can remove the current entry.
 */
public interface BaseMap extends MapCollection {

	/** <p>Map the key to the value. Return the previous value of the key, or <code>null</code>. */
	public Object put(Object key, Object value);

	/** <p>Remove the entry of the key and return its value, or <code>null</code> if there was none. */
	public Object remove(Object key);

	/** <p>Put all entries of the given map into this map. */
	public void putAll(MapCollection map);

	/** <p>Return an iterator over the keys and values. */
	public MMapIterator mapIterator();

	/** <p>Return an iterator over the keys and values. */
	@Override
	public MMapIterator iterator();
}
