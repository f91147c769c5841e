package prirono.collect.util;

/** This class implements a simple {@link IIterator} class for an array. It is useful for converting an array to an iterator.
 */
public class ArrayIterator implements IIterator { 

	/** The array to run trough.  */
    private final Object items[];

	/** The current position during the iteration. */
	private int cursor;

	/** Return the length of the array. */
	@Override
	public final int size2() {
	    return items.length;
	}

	/** Does the collection have more elements after the current index. */
	@Override
	public final boolean hasNext2() {
		return cursor < items.length;
	}

	/** Create an iterator over the given array. */
	public ArrayIterator(Object items[]) {
		this.items = items;
		this.cursor = 0;
	}

	/** Return the next element in line. */
	@Override
	public final Object next() {
		// Throws ArrayIndexOutOfBoundsException past the end; check hasNext2 first.
		return items[cursor++];
	}
	
	/** Return the current element in line. */
	@Override
	public final Object current() {
		// Valid only after next(); before that, cursor-1 is -1.
		return items[cursor-1];
	}


}
