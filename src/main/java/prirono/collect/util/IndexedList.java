package prirono.collect.util;

/** <p>A list: elements are kept in the order they were added and can be read by index.
 * @see CircularArrayList
 * @see PooledLinkedList */
public interface IndexedList extends ListCollection, CollectionConstants {

	/** <p>Add the element after the last one. */
	public void addLast(Object element);

	/** <p>Return the last element. */
	public Object getLast();

	/** <p>Add all keys of the collection at the end. */
	public boolean addAll(Collection collection);

	/** <p>Return an iterator over the elements, in order. */
	public BaseIterator baseIterator();
}
