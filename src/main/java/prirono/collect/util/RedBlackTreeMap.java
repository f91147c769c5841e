package prirono.collect.util;

import java.util.NoSuchElementException;

/**
 * Map whose entries are kept in a red-black tree, ordered by an ObjectComparator.
 */

public final class RedBlackTreeMap implements BaseMap
{
	/**
	 * Removes the entry with the given key.
	 * <p/>
	 * @param obj is the key of the entry to remove.
	 * <p/>
	 * @return The value of the removed entry. null if the value itself was null, or the key could not be found.
	 */
	@Override
	public Object remove( Object obj )
	{
		// Iterators are not invalidated by a failed lookup: modCount only changes once a node is
		// actually unlinked.
		if( size != 0 )
		{
			TreeNode p = root;
			while( p != null )
			{
				int cmp = comparator.compare( obj, p.key );
				if( cmp == 0 )
				{
					// When the node has two children, deleteNode swaps entries with a neighbour
					// and unlinks that neighbour instead. The returned node therefore always holds
					// the removed key and value. Its links are cleared before the value is read.
					return deleteNode( p ).detach().value;
				}
				else if( cmp < 0 )
				{
					if( (p = p.left) == null )
					{
						return null;
					}
				}
				else if( cmp > 0 )
				{
					if( (p = p.right) == null )
					{
						return null;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlinks a node from the tree and rebalances it. A node with two children gets the entry of its successor or
	 * predecessor (alternating), and that neighbour is unlinked instead.
	 * <p/>
	 * @param deletableNode is the item being deleted.
	 * <p/>
	 * @return The node that was actually unlinked.
	 */
	private TreeNode deleteNode( TreeNode deletableNode )
	{
		// In the balancing rules below, a node with the red flag set plays the black role and a
		// node with it clear plays the red role. toString prints "B" for a set flag, and the root
		// always has it set.
		nodeCleanUp:
		{
			TreeNode child = null;												// Node's child or null if this is a leaf.
			modCount++;
			// size is decremented before the parity test below, so deleting from a map of 5 leaves
			// size 4 (even), and the successor is chosen.
			if( --size == 0 )
			{
				root = null;
				break nodeCleanUp;
			}
			else if( deletableNode.left != null && deletableNode.right != null )	// Swap the entry with a neighbour, then unlink the neighbour.
			{
				// Alternates between successor and predecessor.
				TreeNode twin = ( size % 2 ) == 0 ? successor( deletableNode ) : predecessor( deletableNode );
				// Only key and value move between the nodes; the nodes keep their places and
				// colours in the tree.
				Object obj = deletableNode.key;
				deletableNode.key = twin.key;
				twin.key = obj;
				obj = deletableNode.value;
				deletableNode.value = twin.value;
				twin.value = obj;
				deletableNode = twin;
			}
			
			// The node being unlinked has at most one child, which takes its place.
			if( deletableNode.left == null )
			{
				// With at most one child left, this picks the right child when there is no left
				// one, and null for a leaf.
				child = deletableNode.right;
			}
			else
			{
				child = deletableNode.left;
			}
			if( child != null )
			{
				// The parent link is set before the parent's child pointer is changed, so the
				// child never points back at the node being unlinked.
				child.parent = deletableNode.parent;
			}
			
			// no parent? Then we switch the root to the child node.
			if( deletableNode.parent == null )
			{
				( root = child ).red = true;
				// Reaching here means the original root had exactly one child, because size is at
				// least 1 after the decrement. child is therefore not null when its flag is set
				// above.
				break nodeCleanUp;
			}
			else if( deletableNode.parent.left == deletableNode )
			{
				deletableNode.parent.left = child;
			}
			else
			{
				deletableNode.parent.right = child;
			}
			
			// Unlinking a node with a clear flag leaves the count of set-flag nodes on every path
			// unchanged.
			if( !deletableNode.red )
			{
				break nodeCleanUp;	// Nothing to rebalance.
			}
			// A child with a clear flag that moves up can take the lost set flag itself, which
			// restores the path count without rotations.
			if( child != null && !child.red )
			{
				child.red = true;
				break nodeCleanUp;
			}
			
			// From here one path is one set-flag node short. curNode is the parent of the short
			// side, and child is the top of that side.
			for( TreeNode curNode = deletableNode.parent; curNode != null;)	// Rebalance upwards.
			{
				// The sibling cannot be null: the short side had at least one set-flag node, so
				// the other side has one too.
				boolean leftChild = curNode.left == child;
				TreeNode treeSibling = leftChild ? curNode.right : curNode.left;
				
				// A sibling with a clear flag is rotated above curNode. The loop repeats at the
				// same curNode, which now has a sibling with a set flag.
				if( treeSibling != null && !treeSibling.red )
				{
					rotate( curNode, leftChild );
					curNode.red = false;
					treeSibling.red = true;
					continue;
				}
				else if( leftChild )
				{
					// Far nephew with a clear flag: one rotation plus recolouring moves the extra
					// set flag onto the short side and ends the fix-up.
					if( treeSibling.right != null && !treeSibling.right.red )
					{
						treeSibling.red = curNode.red;
						curNode.red = true;
						treeSibling.right.red = true;
						rotate( curNode, leftChild );
						break nodeCleanUp;										// Finished deletion.
					}
					// Near nephew with a clear flag: a double rotation puts the nephew on top,
					// where it takes curNode's old colour.
					if( treeSibling.left != null && !treeSibling.left.red )
					{
						treeSibling.left.red = curNode.red;
						curNode.red = true;
						rotate( treeSibling, !leftChild );
						rotate( curNode, leftChild );
						break nodeCleanUp;
					}
				}
				else
				{
					if( treeSibling.left != null && !treeSibling.left.red )
					{
						treeSibling.red = curNode.red;
						curNode.red = true;
						treeSibling.left.red = true;
						rotate( curNode, leftChild );
						break nodeCleanUp;										// Finished deletion.
					}
					if( treeSibling.right != null && !treeSibling.right.red )
					{
						treeSibling.right.red = curNode.red;
						curNode.red = true;
						rotate( treeSibling, !leftChild );
						rotate( curNode, leftChild );
						break nodeCleanUp;										// Finished deletion.
					}
				}
				// Both nephews have set flags or are null. The sibling gives up its set flag, so
				// both sides of curNode are now short by one.
				treeSibling.red = false;
				// A curNode with a clear flag absorbs the deficit by setting its flag, and the
				// fix-up stops. Otherwise the deficit moves one level up.
				if( !curNode.red )
				{
					curNode.red = true;
					break nodeCleanUp;
				}
				child = curNode;
				curNode = curNode.parent;
			}
		}
		return deletableNode;
	}
	
	
	/**
	 * Looks up the node with the given key.
	 * <p/>
	 * @param obj is the key of a given node that will be searched for
	 * @param greatestLowerBound if true, the last node visited is returned instead of null when the key is not found.
	 * <p/>
	 * @return The node with the key, or the last node visited / null if not found.
	 */
	
	private TreeNode findNode( Object obj, boolean greatestLowerBound )
	{
		// When the key is absent and greatestLowerBound is true, the result is the node under
		// which the key would be attached. That node can be either smaller or larger than the key.
		if( size != 0 )
		{
			TreeNode p = root;
			TreeNode t;
			while( (t = p) != null )
			{
				int cmp = comparator.compare( obj, p.key );
				if( cmp == 0 )
				{
					return p;
				}
				else if( cmp < 0 )
				{
					if( (p = p.left) == null )
					{
						return greatestLowerBound ? t : null;
					}
				}
				else if( cmp > 0 )
				{
					if( (p = p.right) == null )
					{
						return greatestLowerBound ? t : null;
					}
				}
			}
		}
		return null;
	}
	
	
	/** The comparator used to order the keys. */
	private final ObjectComparator comparator;
	/** Root of the tree */
	private TreeNode root = null;
	/** Number of entries in the tree */
	private int size = 0;
	/** Number of modifications to the tree, checked by iterators. */
	private int modCount = 0;
	
	
	/**
	 * Adds map entry to the map. Will quietly replace a previous key's value for the new one.
	 * <p/>
	 * @param key The key of the new entry.
	 * @param value The value of the new entry.
	 * <p/>
	 * @return The previous value of the key, or null if the key was new.
	 */
	@Override
	public Object put( Object key, Object value )
	{
		// The first node becomes the root with its flag set. No balancing is needed.
		TreeNode p = root;
		if( p == null )
		{
			modCount++;
			size++;
			( root = new TreeNode( null, key, value ) ).red = true;
			return null;
		}
		
		int cmp;
		TreeNode parent;
		do
		{
			parent = p;
			cmp = comparator.compare( key, p.key );
			// Replacing the value of an existing key changes neither size nor modCount, so open
			// iterators stay valid.
			if( cmp == 0 )
			{
				Object ret = p.value;
				p.value = value;
				return ret;
			}
			p = cmp < 0 ? p.left : p.right;
		}
		while( p != null );
		// New nodes start with a clear flag, so the count of set-flag nodes on each path is
		// unchanged.
		TreeNode y = new TreeNode( parent, key, value );
		
		if( cmp > 0 )
		{
			parent.right = y;		// On right == larger
		}
		else
		{
			parent.left = y;
		}
		modCount++;
		size++;
		
		// Rebalance upwards from the new node
		TreeNode z = y;
		TreeNode grandParent;
		// The only rule that can now be broken is a node and its parent both having clear flags.
		// The loop pushes that conflict upwards.
		while( true )
		{
			if( (p = z.parent) == null )
			{
				z.red = true;
				return null;
			}
			// A parent with a set flag means there is no conflict.
			if( p.red )
			{
				return null;
			}
			// p has a clear flag, so it is not the root and grandParent exists.
			grandParent = p.parent;
			TreeNode x = grandParent.left == p ? grandParent.right : grandParent.left;
			// An uncle that is null or has a set flag needs rotations, handled below the loop.
			if( x == null || x.red )
			{
				break;
			}
			// Uncle with a clear flag: recolour and retry two levels up. z may become the root
			// there, in which case its flag gets set.
			x.red = true;
			p.red = true;
			grandParent.red = false;
			z = grandParent;
		}
		grandParent.red = false;
		boolean parentIsLeft = grandParent.left == p;
		boolean nodeIsLeft = p.left == z;
		// Zig-zag: z is an inner child. A double rotation lifts z above both p and grandParent.
		if( parentIsLeft ^ nodeIsLeft )
		{
			rotate( p, !nodeIsLeft );
			rotate( grandParent, nodeIsLeft );
			z.red = true;
		}
		else
		{
			// Zig-zig: one rotation lifts p above grandParent.
			rotate( grandParent, !nodeIsLeft );
			p.red = true;
		}
		return null;
	}
	
	
	/** Gives iterators access to the size. */
	static int sizeOf( RedBlackTreeMap gm )
	{
		return gm.size;
	}
	
	
	/**
	 * Rotates the subtree rooted at curNode.
	 * <p/>
	 * @param curNode The node
	 * @param b true to move the right child up, false to move the left child up
	 */
	private void rotate( TreeNode curNode, boolean b )
	{
		// left is the child being moved up, whichever side it came from.
		TreeNode left;
		if( b )
		{
			left = curNode.right;
			if( ( curNode.right = left.left ) != null )
			{
				curNode.right.parent = curNode;
			}
			left.left = curNode;
		}
		else
		{
			left = curNode.left;
			if( ( curNode.left = left.right ) != null )
			{
				curNode.left.parent = curNode;
			}
			left.right = curNode;
		}
		// Parent links are rewired before the old parent is inspected below. The old parent still
		// points at curNode, which is how the side is found.
		left.parent = curNode.parent;
		curNode.parent = left;
		
		if( left.parent == null )
		{
			root = left;
		}
		else if( left.parent.left == curNode )
		{
			left.parent.left = left;
		}
		else
		{
			left.parent.right = left;
		}
	}
	
	
	/**
	 * Returns the first node in the tree.
	 * <p/>
	 * @return The first node in the tree.
	 * @exception NoSuchElementException if the tree is empty.
	 */
	private TreeNode firstNode()
	{
		TreeNode t;
		// Both firstNode and lastNode throw on an empty map; callers like iterator() check size
		// first.
		if( size == 0 )
		{
			throw new NoSuchElementException();
		}
		for( t = root; t.left != null; t = t.left )
		{
			;
		}
		return t;
	}
	
	
	/**
	 * Returns the predecessor in the tree or null if none.
	 * <p/>
	 * @param t is the node for which we wish to compute its predecessor.
	 * <p/>
	 * @return The predecessor of a given tree node. (tree node)
	 */
	private TreeNode predecessor( TreeNode t )
	{
		TreeNode p;
		// Returns null for the first node. successor mirrors this and returns null for the last
		// node.
		if( t.left == null )
		{
			// climbs while coming from a left child
			TreeNode p2;
			while( (p2 = t.parent) != null && p2.left == t )
			{
				t = p2;
			}
			p = t.parent;
		}
		else
		{
			// rightmost node of the left subtree
			TreeNode p1;
			p = t.left;
			while( (p1 = p.right) != null )
			{
				p = p1;
			}
		}
		return p;
	}
	
	
	/**
	 * Puts all elements in the collection. If a key already exists, its value will be replaced.
	 * <p/>
	 * @param collection The collection whose items will be put into the map.
	 */
	@Override
	public void putAll( MapCollection collection )
	{
		for( IMapIterator im = collection.mapIterator_2(); im.hasNext2(); )
		{
			this.put( im.next(), im.currentValue() );
		}
	}
	
	
	/**
	 * Returns if the tree has a value with the given key.
	 * <p/>
	 * @param obj The object being searched for.
	 * <p/>
	 * @return TRUE if the tree contains the object.
	 */
	@Override
	public boolean containsKey( Object obj )
	{
		return findNode( obj, false ) != null;
	}
	
	
	/**
	 * Creates an empty tree with a given comparator.
	 * <p/>
	 * @param comparer is the object used for comparing keys.
	 */
	public RedBlackTreeMap( ObjectComparator comparer )
	{
		comparator = comparer;
	}
	
	
	/**
	 * Determines if an object is equal to this map.
	 * <p/>
	 * @param obj The object being compared.
	 * <p/>
	 * @return TRUE if the object is a RedBlackTreeMap with the same keys and values in the same order. FALSE if not.
	 */
	@Override
	public boolean equals( Object obj )
	{
		// Maps are equal when they hold the same entries in the same order. Keys are compared with
		// this map's comparator, and values with equals, where two null values also match.
		ii:
		{
			if( obj == null || !( obj instanceof RedBlackTreeMap ) )
			{
				return false;
			}
			else if( this == obj )
			{
				break ii;
			}
			RedBlackTreeMap other = (RedBlackTreeMap)obj;
			if( size != other.size )
			{
				return false;
			}
			else if( size == 0 )
			{
				break ii;
			}
			
			// The sizes are equal at this point, so both iterators run out together.
			for( IMapIterator iter1 = mapIterator(), iter2 = other.mapIterator(); iter1.hasNext2() && iter2.hasNext2(); )
			{
				Object key1 = iter1.next();
				Object key2 = iter2.next();
				if( !( key1 == key2 || comparator.compare( key1, key2 ) == 0 ) )
				{
					return false;
				}
				final Object value1 = iter1.currentValue();
				final Object value2 = iter2.currentValue();
				if( !( value1 == value2 || value1 != null && value1.equals( value2 ) ) )
				{
					return false;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Returns the last node in the tree.
	 * <p/>
	 * @return The final node in the sorted tree.
	 * @exception NoSuchElementException if the tree is empty.
	 */
	
	private TreeNode lastNode()
	{
		TreeNode t;
		if( size == 0 )
		{
			throw new NoSuchElementException();
		}
		for( t = root; t.right != null; t = t.right )
		{
			;
		}
		return t;
	}
	
	
	/** Gives iterators access to the modification count. */
	static int modCountOf( RedBlackTreeMap gm )
	{
		return gm.modCount;
	}
	
	
	/**
	 * Immediately returns if map is empty.
	 * <p/>
	 * @return TRUE if the map is empty
	 */
	@Override
	public boolean isEmpty()
	{
		return size == 0;
	}
	
	
	/**
	 * Returns a map iterator over the entries of this map. Elements are sorted.
	 * <p/>
	 * @return A map iterator used to process elements of this map.
	 */
	@Override
	public MMapIterator mapIterator()
	{
		return iterator();
	}
	
	
	/**
	 * Returns a map iterator over the entries of this map. Elements are sorted.
	 * <p/>
	 * @return A map iterator used to process elements of this map.
	 */
	@Override
	public MMapIterator iterator()
	{
		// An empty map gets the shared empty iterator, because firstNode would throw.
		return size == 0 ? MMapIterator.EMPTY : new TreeIterator( this, firstNode() );
	}
	
	
	/**
	 * Removes all entries by dropping the root.
	 */
	public void clear()
	{
		// Open iterators see the new modCount on their next check.
		modCount++;
		size = 0; root = null;
	}
	
	
	/** Looks up the value stored under a key.
	 * <p/>
	 * @param obj The key of the item wanted.
	 * <p/>
	 * @return The object looked up, or null if not found.
	 */
	@Override
	public Object get( Object obj )
	{
		TreeNode p = findNode( obj, false );
		return p == null ? null : p.value;
	}
	
	
	/** Returns an iterator to traverse the elements of this map in sorted order. <p/>
	 * @return An iterator to traverse the elements of this map in sorted order.
	 */
	@Override
	public IMapIterator mapIterator_2()
	{
		return mapIterator();
	}
	
	
	/**
	 * Returns the keys of the given tree.
	 * <p/>
	 * @return The keys in sorted order.
	 */
	@Override
	public Object[] keys()
	{
		Object[] objs = new Object[size];
		copyKeysTo( objs, 0 );
		return objs;
	}
	
	
	/**
	 * Copies all keys in sorted order to the given array.
	 * <p/>
	 * @param buf is the array where the keys are copied to.
	 * @param offset is the first index written.
	 * <p/>
	 * @return The size of this tree.
	 */
	public int copyKeysTo( Object[] buf, int offset )
	{
		// buf must have room from offset for size entries. The return value is the map size, not
		// the last index written.
		for( IMapIterator i = iterator(); i.hasNext2(); offset++ )
		{
			buf[offset] = i.next();
		}
		return size;
	}
	
	
	/** Returns an iterator to traverse the elements of this map in sorted order. <p/>
	 * @return An iterator to traverse the elements of this map in sorted order.
	 */
	@Override
	public IMapIterator iterator_2()
	{
		return iterator();
	}
	
	
	/** Gives iterators access to the last node. */
	static TreeNode lastNodeOf( RedBlackTreeMap gm )
	{
		return gm.lastNode();
	}
	
	
	/**
	 * Copies all keys to the given array.
	 * <p/>
	 * @param buf is the array where the keys are copied to.
	 *
	 */
	@Override
	public int keys( Object[] buf )
	{
		return copyKeysTo( buf, 0 );
	}
	
	
	/** Returns the smallest key.
	 * <p/>
	 * @return The first key.
	 * @exception NoSuchElementException if the tree is empty.
	 */
	@Override
	public Object getFirstKey()
	{
		return firstNode().key;
	}
	
	
	/** Gives iterators access to the first node. */
	static TreeNode firstNodeOf( RedBlackTreeMap gm )
	{
		return gm.firstNode();
	}
	
	
	/**
	 * Returns the number of entries in the tree.
	 * <p/>
	 * @return The size of this tree.
	 */
	@Override
	public int size()
	{
		return size;
	}
	
	
	/**
	 * Returns the largest key in the tree.
	 * <p/>
	 * @return The final key in the tree.
	 * @exception NoSuchElementException if the tree is empty.
	 */
	public Object lastKey()
	{
		return lastNode().key;
	}
	
	
	/** Called to give the successor of a given node for the given map. */
	static TreeNode successorOf( RedBlackTreeMap gm, TreeNode p )
	{
		return gm.successor( p );
	}
	
	
	/**
	 * Returns the successor in the tree or null if none.
	 * <p/>
	 * @param t_i is the node for which we wish to compute its successor.
	 * <p/>
	 * @return The successor of a given tree node. (tree node)
	 */
	private TreeNode successor( TreeNode t_i )
	{
		TreeNode p;
		TreeNode t = t_i;
		if( t.right == null )
		{
			TreeNode p2;
			while( (p2 = t.parent) != null && p2.right == t )
			{
				t = p2;
			}
			p = t.parent;
		}
		else
		{
			// finds greater
			p = t.right;
			TreeNode p1;
			while( (p1 = p.left) != null )
			{
				p = p1;
			}
		}
		return p;
	}
	
	
	/** Called to give access the predecessor of a given TreeNode. */
	static TreeNode predecessorOf( RedBlackTreeMap gm, TreeNode p )
	{
		return gm.predecessor( p );
	}
	
	
	/** Called by a map iterator to delete a node; returns the node actually unlinked. */
	static TreeNode deleteNodeOf( RedBlackTreeMap gm, TreeNode p )
	{
		return gm.deleteNode( p );
	}
}
