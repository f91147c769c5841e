package prirono.collect.util;

/** <p>A collection that elements can be added to.
 */
public interface ListCollection extends BaseCollection {

	/** <p>Add the element at the end. Return true if the collection changed. */
	public boolean add(Object element);
}
