package prirono.collect.util;

/** <p>An iterator to run through maps. This iterator is used by the {@link MapCollection} class in order to return iterators. This is similar to
 * a Map.Entry, except that it is iterator based to avoid object creation.
 */
public interface IMapIterator extends IIterator {

	/** <p>Advance to the next entry and return its value. */
	public Object nextValue();

	/** <p>Return the value of the current entry. */
	public Object currentValue();

}
