package prirono.collect.util;

import java.util.NoSuchElementException;

import prirono.Assert;

/**
 * Iterator over the elements of a CircularArrayList, starting at a given index.
 */

public final class ElementIterator implements BaseIterator
{
	final CircularArrayList list;
	/**
	 * Set before the first advance and after removeCurrent. It means the element at index has not
	 * been returned yet.
	 */
	private boolean hasCached;
	private Object cached = null;
	private int index;
	private int expectedVersion;
	
	
	/**
	 * This will create an element iterator over a list.
	 * <p/>
	 * @param curList is the list of data to be iterated over.
	 * @param offset is the index of the first element.
	 */
	public ElementIterator( CircularArrayList curList, int offset )
	{
		list = curList;
		// The first next returns the element at offset itself.
		hasCached = true;
		cached = null;
		index = offset;
		expectedVersion = CircularArrayList.versionOf( curList );
	}
	
	
	/**
	 * Advances and returns the next element.
	 * <p/>
	 * @return The next element.
	 * @exception NoSuchElementException iteration has no more elements.
	 */
	@Override
	public Object next()
	{
		checkVersion();
		Object ret = null;
		// After a removal, the following element has shifted into index. next therefore returns it
		// without moving on.
		if( hasCached )
		{
			if( index >= CircularArrayList.sizeOf( list ) )
			{
				throw new NoSuchElementException();
			}
			hasCached = false;
			cached = null;
			ret = list.getUnchecked( index );
		}
		else
		{
			if( index + 1 >= CircularArrayList.sizeOf( list ) )
			{
				throw new NoSuchElementException();
			}
			index++;
			ret = list.getUnchecked( index );
		}
		return ret;
	}
	
	
	/**
	 * Returns the current element, or the removed one after removeCurrent.
	 * <p/>
	 * @return The current element.
	 */
	@Override
	public Object current()
	{
		checkVersion();
		// While hasCached is set, this returns the removed element, or null before the first
		// advance.
		return hasCached ? cached : list.getUnchecked( index );
	}
	
	
	/**
	 * Removes the current element from the list and returns it. Repeated calls return the same element.
	 * <p/>
	 * @return The removed element.
	 */
	@Override
	public Object remove()
	{
		checkVersion();
		// A second call returns the same element and removes nothing more.
		if( hasCached )
		{
			return cached;
		}
		else
		{
			hasCached = true;
			cached = list.getUnchecked( index );
			list.removeAt( index );
			// The iterator's own removal must not be reported as a concurrent change, so the
			// expected version follows it.
			expectedVersion = CircularArrayList.versionOf( list );
			return cached;
		}
	}
	
	
	/**
	 * return the size of the list.
	 * <p/>
	 * @return the size of the list.
	 */
	@Override
	public int size2()
	{
		return CircularArrayList.sizeOf( list );
	}
	
	
	/**
	 * Returns true if the iterator has more elements.
	 * <p/>
	 * @return Returns true if the iterator has more elements.
	 */
	@Override
	public boolean hasNext2()
	{
		checkVersion();
		boolean hasNext = true;
		// The same position rule as next: while cached, index itself is still pending; otherwise
		// the element at index + 1 is pending.
		if( hasCached )
		{
			if( index >= CircularArrayList.sizeOf( list ) )
			{
				hasNext = false;
			}
		}
		else
		{
			if( index + 1 >= CircularArrayList.sizeOf( list ) )
			{
				hasNext = false;
			}
		}
		return hasNext;
	}
	
	
	/**
	 * Check that no modification to list has been carried out since the iterator was created.
	 */
	private void checkVersion()
	{
		if( this.expectedVersion != CircularArrayList.versionOf( list ) )
		{
			Assert.logAssertion( false, "Concurrent error. Version is " + CircularArrayList.versionOf( list ) + " expected " + expectedVersion + ". Size=" + CircularArrayList.sizeOf( list ) + ". Index=" + index );
		}
	}
}
