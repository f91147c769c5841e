package prirono.collect.util;

/** <p>This class defines a common base interface for collections. For maps which inherits this interface, keys are the collection entities.
 * A class supporting both mapping and collection would extend this interface and the map interface {@link KeyedStore}.
 * @see   MapCollection */
public interface Collection {

	/** <p>An empty collection.
	 */
	public static final Collection EMPTY = CollectionConstants.EMPTY;

	/**  <p>Return an iterator for the collection.
	 */
	public IIterator iterator();

	/** <p>Check whether an element exists in the collection. This method may be expensive for some collections.
	 */
	public boolean containsKey(Object key);
	
	/** <p>Return a list of keys. If the collection is a map, only the key part of a map is returned. This method is expensive and should be avoided if possible. 
	 * The {@link IIterator} is faster for most maps since this saves the extra copy done by this method.  
	 */
	public Object[] keys();

	/** <p>Return the first key in the collection.
	 */
	public Object getFirstKey();
	
	/** <p>Copies the keys into the given array. If the collection is a map, only the key part of a map is copied. The method may be expensive and should be avoided if possible. 
	 * The array must be large enough to hold the elements.
	 * @return The number of keys copied.
	 */
	public int keys(Object[] targetArray);
	
	/** <p>Return the number of elements in the collection. 
	 * For the {@link MapCollection} the map size is counted. */
	public int size();


	/** <p>Whether this collection object is empty. */
	public boolean isEmpty();

}
