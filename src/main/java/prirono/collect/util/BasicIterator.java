package prirono.collect.util;

/** <p>An iterator that can also remove the element it stands on.
 */
public interface BasicIterator extends IIterator {

	/** <p>An empty iterator. */
	public static final BaseIterator EMPTY = EmptyMapIterator.INSTANCE;

	/** <p>Remove the current element from the iterated collection and return it. */
	public Object remove();
}
