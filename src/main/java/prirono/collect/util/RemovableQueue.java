package prirono.collect.util;

/** <p>A container from which an element can be removed.
 */
public interface RemovableQueue {

	/** <p>Remove the element. Return true if it was there. */
	public boolean remove(Object element);
}
