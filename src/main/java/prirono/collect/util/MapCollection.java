package prirono.collect.util;

/** <p>A MapCollection is a map augmented with methods present with regular collections.
 */
public interface MapCollection extends Collection, KeyedStore {

	/** <p>An empty map.
	 */
	public static final MapCollection EMPTY2 = EmptyCollection.EMPTY_MAP;

	/** <p>This is the main function you need from any map. Return the value to a key. If the key does not exist, <code>null</code> is returned.*/
	@Override
	public Object get(Object key);


	/** <p>Return a map iterator. The iterator is used on the implementing collections in order to iterate faster over maps.
	 */
	public IMapIterator iterator_2();

	/** <p>Return a special iterator, but just in the guise of an IMapIterator.
	 */
	public IMapIterator mapIterator_2();
}
