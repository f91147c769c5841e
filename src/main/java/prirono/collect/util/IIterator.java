package prirono.collect.util;

/** <p>A standard element iterator interface, providing a standard way to iterate collections.
 * The size of the iterated collection is available through the {@link IIterator#size2()} function.
 * @see IMapIterator */
public interface IIterator {

	/** <p>Tell whether there <em>are more</em> elements. */
	public boolean hasNext2();

	/** Return the next key in the collection object. */
	public Object next();

	/** Return the current key. */
	public Object current();
	
	/** Return the number of elements in the iterated collection. */
	public int size2();
}
