package prirono.collect.util;

/**
 * Iterator over an ExpiringMap that returns the values held in the Link objects of the underlying map.
 */

public final class ValueIterator implements MMapIterator
{
	final ExpiringMap source;
	final MMapIterator iterator;
	
	
	/**
	 * This will start a value iterator for an expiring map.
	 * <p/>
	 * @param map1 The map from which to create an iterator
	 */
	public ValueIterator( ExpiringMap map1 )
	{
		source = map1;
		iterator = ExpiringMap.getMap( source ).mapIterator();
	}
	
	
	/**
	 * Gets the current key object in the map iterator.
	 *
	 * @return the current key object in the map
	 */
	@Override
	public Object current()
	{
		return iterator.current();
	}
	
	
	/**
	 * Advances and returns the value of the next key.
	 *
	 * @return the next value in the map
	 */
	@Override
	public Object nextValue()
	{
		// The underlying map stores Link objects. Keys pass through unchanged, and values are
		// unwrapped from their Link.
		return ( (Link)iterator.nextValue() ).value;
	}
	
	
	/**
	 * Advances and returns the next key.
	 *
	 * @return the next key
	 */
	@Override
	public Object next()
	{
		return iterator.next();
	}
	
	
	/**
	 * Returns true if another value is coming.
	 *
	 * @return True if iteration has more elements.
	 */
	@Override
	public boolean hasNext2()
	{
		return iterator.hasNext2();
	}
	
	
	/**
	 * Returns the value of the current key.
	 *
	 * @return the value of the current key
	 */
	@Override
	public Object currentValue()
	{
		return ( (Link)iterator.currentValue() ).value;
	}
	
	
	/**
	 * Removes the current entry and returns its value.
	 *
	 * @return the value of the removed entry
	 */
	@Override
	public Object remove()
	{
		// The link and its value are read before the entry is removed. The link goes back to the
		// map only after it has left the map.
		Link link = (Link)iterator.currentValue();
		Object value = link.value;
		iterator.remove();
		
		// hand the removed link back to the map
		ExpiringMap.unlinkEntry( source, link );
		
		return value;
	}
	
	
	/**
	 * return the size of the map.
	 * <p/>
	 * @return the size of the map.
	 */
	@Override
	public int size2()
	{
		return iterator.size2();
	}
}
