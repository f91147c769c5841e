package prirono.collect.util;

/** <p>A collection whose elements can be read by index.
 */
public interface CollectionConstants extends Collection {

	/** <p>An empty collection. */
	public static final CollectionConstants EMPTY = EmptyCollection.EMPTY_KEYED;

	/** <p>Return the element at the index. */
	public Object get(int index);
}
