package prirono.collect.util;

import prirono.util.AbstractTextAppender;
import prirono.util.CharArray;
import prirono.util.RangeAction;
import prirono.util.TextAppender;

/** Map kept as two parallel lists of keys and values. Keys are not checked for duplicates when put.
 */

public final class ListMap implements BaseMap, RangeAction, TextAppender
{
	/**
	 * keys and values stay aligned: the key at index i belongs to the value at index i. Every
	 * change must touch both lists at the same index.
	 */
	private final CircularArrayList keys;
	private final CircularArrayList values;
	
	
	/** Default creation with a small size of 4 */
	public ListMap()
	{
		this( 4 );
	}
	
	
	/** Creation with a specific initial size */
	public ListMap( int size )
	{
		keys = new CircularArrayList( size );
		values = new CircularArrayList( size );
	}
	
	
	/** Used for nested classes and rare users */
	static CircularArrayList keyList( ListMap lm ) { return lm.keys; }
	
	
	/** Used for nested classes and rare users */
	static CircularArrayList valueList( ListMap lm ) { return lm.values; }
	
	
	/**
	 * Gets the first key from the key list. (may be different from the first insert).
	 * @return The first key in the list.
	 */
	@Override
	public Object getFirstKey()
	{
		// The lists hold no ordering beyond insertion and removal, so this is the key at position
		// 0.
		return keys.getFirstKey();
	}
	
	
	/** Appends all entries of the collection. Does nothing if the collection is null or empty.
	 * <p/>
	 * @param collection is the collection containing the items to add.
	 */
	@Override
	public void putAll( MapCollection collection )
	{
		if( collection == null || collection.isEmpty() )
		{
			return;
		}
		putAllFrom( collection.mapIterator_2() );
	}
	
	
	/** Puts a collection of items in this map, without checking if the objects already are in their respective lists.
	 * <p/>
	 * @param map is the iterator whose entries are appended.
	 */
	public void putAllFrom( IMapIterator map )
	{
		while( map.hasNext2() )
		{
			keys.add( map.next() );
			values.add( map.currentValue() );
		}
	}
	
	
	/** Tests is an object is contained within the list of keys in the map.
	 * <p/>
	 * @param obj is the object being searched for.
	 * <p/>
	 * @return TRUE if the object is contained in the list of keys.
	 */
	@Override
	public boolean containsKey( Object obj )
	{
		return keys.containsKey( obj );
	}
	
	
	/**
	 * Returns the value stored at the position of the given key.
	 * <p/>
	 * @param obj The key looked up.
	 * <p/>
	 * @return The value of the key, or null if the key is not found.
	 */
	@Override
	public Object get( Object obj )
	{
		// With duplicate keys, only the entry at the index returned by indexOf is seen, and that
		// is the one remove takes.
		int index = keys.indexOf( obj );
		return index < 0 ? null : values.get( index );
	}
	
	
	/** Appends an entry without checking for an existing key.
	 * <p/>
	 * @param key The key of the entry
	 * @param value The value of the entry
	 * <p/>
	 * @return Always null.
	 */
	@Override
	public Object put( Object key, Object value )
	{
		// Putting an existing key again adds a second entry rather than replacing the value.
		keys.add( key );
		values.add( value );
		return null;
	}
	
	
	/**
	 * Removes the entry of the given key from both lists.
	 * <p/>
	 * @param obj The key of the entry to be removed.
	 * <p/>
	 * @return the value of the removed entry, or null if the key is not found.
	 */
	@Override
	public Object remove( Object obj )
	{
		int index = keys.indexOf( obj );
		if( index < 0 )
			return null;
		
		// Both lists drop the same index, keeping them aligned. Only one entry is removed even
		// when the key occurs more than once.
		keys.removeAt( index );
		return values.removeAt( index );
	}
	
	
	/**
	 * Applies the range operation to both the key list and the value list.
	 * <p/>
	 * @param fromIndex The start index of the range.
	 * @param toIndex The end index of the range.
	 */
	@Override
	public void accept( int fromIndex, int toIndex )
	{
		// The same range goes to both lists so that keys and values stay paired.
		keys.accept( fromIndex, toIndex );
		values.accept( fromIndex, toIndex );
	}
	
	
	/**
	 * Appends the entries as {key=value,...} to the buffer.
	 * <p/>
	 * @param buffer This is the buffer being appended to.
	 * <p/>
	 * @return The buffer.
	 */
	@Override
	public AbstractTextAppender copyTo( AbstractTextAppender buffer )
	{
		buffer.appendChar( '{' );
		for( int i = 0; i < keys.size(); i++ )
		{
			if( i != 0 )
			{
				buffer.appendChar( ',' );
			}
			buffer.appendObject( keys.get( i ) ).appendChar( '=' ).appendObject( values.get( i ) );
		}
		buffer.appendChar( '}' );
		return buffer;
	}
	
	
	/**
	 * Writes the entries into a CharArray through copyTo.
	 * <p/>
	 * @return The text of the map.
	 */
	@Override
	public String toString()
	{
		// The buffer is sized at 32 characters per entry; 4 entries start with 128.
		return copyTo( new CharArray( keys.size() * 32 ) ).toString();
	}
	
	
	/**
	 * Returns the key at the given position.
	 * <p/>
	 * @return The key at the given location.
	 */
	public Object keyAt( int v_keyIndex )
	{
		return keys.get( v_keyIndex );
	}
	
	
	/**
	 * Returns the value at the given position.
	 * <p/>
	 * @param v_valueIndex The position of the value.
	 * <p/>
	 * @return The value held at that location.
	 */
	public Object valueAt( int v_valueIndex )
	{
		return values.get( v_valueIndex );
	}
	
	
	/**
	 * Copies all keys to the given array.
	 * <p/>
	 * @param buffer is the array where the keys are copied to.
	 *
	 */
	@Override
	public int keys( Object[] buffer )
	{
		return keys.keys( buffer );
	}
	
	
	/** Returns an iterator to traverse the entries in this map. <p/>
	 * @return An iterator used to get all entries in this map.
	 */
	@Override
	public MMapIterator mapIterator()
	{
		return new ListMapIterator( this );
	}
	
	
	/** Returns an iterator to traverse the entries in this map. <p/>
	 * @return An iterator used to get all entries in this map.
	 */
	@Override
	public MMapIterator iterator()
	{
		return new ListMapIterator( this );
	}
	
	
	/** Returns a map iterator to traverse the entries in this map. <p/>
	 * @return An iterator used to get all entries in this map.
	 */
	@Override
	public IMapIterator mapIterator_2()
	{
		return mapIterator();
	}
	
	
	/** Returns an iterator to traverse the entries in this map. <p/>
	 * @return An iterator used to get all entries in this map.
	 */
	@Override
	public IMapIterator iterator_2()
	{
		return iterator();
	}
	
	
	/**
	 * @return TRUE, if the map is empty (size equal 0)
	 */
	@Override
	public boolean isEmpty()
	{
		return keys.isEmpty();
	}
	
	
	/**
	 * This will get the size of the map.
	 * <p/>
	 * @return The number of entries.
	 */
	@Override
	public int size()
	{
		return keys.size();
	}
	
	
	/**
	 * @return the keys in the map as an array
	 */
	@Override
	public Object[] keys()
	{
		return keys.keys();
	}
}
