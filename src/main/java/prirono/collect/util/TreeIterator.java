package prirono.collect.util;

import prirono.Assert;

/**
 * This creates an iterator for a RedBlackTreeMap.
 */

public final class TreeIterator implements MMapIterator
{
	/** This is the tree being iterated across. */
	final RedBlackTreeMap tree;
	/**
	 * While fresh, next is the node the next advance returns. It is null once nothing is left
	 * after a removal at the end.
	 */
	private boolean fresh; // Set before the first advance and after a removal
	private Object savedKey = null; // Key of the last removed entry
	private Object savedValue = null; // Value of the last removed entry
	private int expectedModCount; // modification count of the tree this iterator expects
	
	private TreeNode next; // The current element
	private TreeNode first; // first node of the tree
	private TreeNode last; // last node of the tree
	
	
	/**
	 * This constructor will create a tree iterator over a tree data structure.
	 * <p/>
	 * @param gm The tree being iterated.
	 * @param t the first element of the iterator.
	 */
	public TreeIterator( RedBlackTreeMap gm, TreeNode t )
	{
		fresh = true;
		expectedModCount = RedBlackTreeMap.modCountOf( tree = gm );
		if( RedBlackTreeMap.sizeOf( gm ) != 0 )
		{
			first = RedBlackTreeMap.firstNodeOf( gm );			// Get lowest.
			last = RedBlackTreeMap.lastNodeOf( gm );				// Get highest.
		}
		else
		{
			last = first = null;
		}
		next = t;
	}
	
	
	/**
	 * Returns the size of the tree.
	 * <p/>
	 * @return The size of the tree.
	 */
	@Override
	public int size2()
	{
		return RedBlackTreeMap.sizeOf( tree );
	}
	
	
	/**
	 * Advances and returns the value of the next entry.
	 * <p/>
	 * @return The value of the next entry.
	 */
	@Override
	public Object nextValue()
	{
		next();
		return next.value;
	}
	
	
	/**
	 * Returns the current key.
	 * <p/>
	 * @return the current key
	 */
	@Override
	public Object current()
	{
		// After removeCurrent, this returns the removed entry until the next advance.
		return fresh ? savedKey : next.key;
	}
	
	
	/**
	 * Returns the current key value.
	 * <p/>
	 * @return the current key's value
	 */
	@Override
	public Object currentValue()
	{
		return fresh ? savedValue : next.value;
	}
	
	
	/**
	 * Advances and returns the next key.
	 * <p/>
	 * @return The next key in the iteration.
	 */
	@Override
	public Object next()
	{
		Object ret;
		checkForConcurrentModification();
		if( fresh )
		{
			fresh = false;
			savedKey = null;
			savedValue = null;
			ret = next.key;
		}
		else
		{
			// Advancing is only valid while hasNext2 is true; successor returns null past the last
			// node.
			next = RedBlackTreeMap.successorOf( tree, next );
			ret = next.key;
		}
		return ret;
	}
	
	
	/**
	 * Returns a boolean value if there is a next in the iterator.
	 * <p/>
	 * @return TRUE if there is another element in the tree.
	 *
	 */
	@Override
	public boolean hasNext2()
	{
		checkForConcurrentModification();
		boolean hasNext = true;
		if( fresh )
		{
			if( next == null )
			{
				hasNext = false;
			}
		}
		else
		{
			// Once the iteration has started, it ends at the cached last node, which removeCurrent
			// keeps up to date.
			if( next == last )
			{
				hasNext = false;
			}
		}
		return hasNext;
	}
	
	
	/**
	 * Reports a modification of the tree made outside this iterator.
	 */
	private void checkForConcurrentModification()
	{
		if( ( expectedModCount != RedBlackTreeMap.modCountOf( tree ) ) )
		{
			Assert.logAssertion( ( false ), "Concurrent Modification in TreeMap. Version is " + RedBlackTreeMap.modCountOf( tree ) + " expected " + expectedModCount + ". Size=" + RedBlackTreeMap.sizeOf( tree ) + ". Current=" + this.next );
		}
	}
	
	
	/**
	 * Removes the current entry from the tree and returns its value.
	 * <p/>
	 * @return The value of the removed entry.
	 */
	@Override
	public Object remove()
	{
		if( fresh )
		{ // Already removed
			// Repeated calls return the same value without removing again.
			return savedValue;
		}
		fresh = true;
		savedKey = next.key;
		savedValue = next.value;
		TreeNode node = next;
		// The successor is found while node is still linked into the tree.
		next = RedBlackTreeMap.successorOf( tree, next );
		
		// Update our first / last node(s)
		if( node == first )
		{
			first = next;
		}
		if( node == last )
		{
			last = RedBlackTreeMap.predecessorOf( tree, node );
		}
		
		// The node actually unlinked; its entry may have been moved into node
		TreeNode p = RedBlackTreeMap.deleteNodeOf( tree, node );
		// The iterator's own deletion must not trigger the concurrent-modification report.
		expectedModCount = RedBlackTreeMap.modCountOf( tree );
		
		if( p == first )
		{
			first = node;
		}
		if( p == last )
		{
			last = node;
		}
		// With two children, deleteNode moves the successor's or predecessor's entry into node and
		// unlinks that neighbour. Any cached reference to the unlinked node must then point at
		// node.
		if( p == next )
		{
			next = node;
		}
		
		if( p != null )
		{
			p.detach();
		}
		return savedValue;
	}
}
