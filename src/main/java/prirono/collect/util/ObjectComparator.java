package prirono.collect.util;

/** <p>Orders two objects for sorting and for the sorted collections.
 * @see Comparators */
public interface ObjectComparator {

	/** <p>Return a negative number, zero or a positive number when the first object sorts before, with or after the second. */
	public int compare(Object o1, Object o2);
}
