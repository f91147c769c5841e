package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Comparators;
import prirono.collect.util.HashMap;
import prirono.util.ArraySort;
import prirono.util.IntList;
import prirono.util.RangeMapper;

/**
   A buffer of records, each holding a key, a value and a text. The records can
   be sorted by key.
 */
public final class RecordBuffer implements RangeMapper
{
	/**
	 * Maps each text to one shared copy, so equal texts added many times are stored once.
	 */
	private final HashMap interned = new HashMap(100);
	private int size = 0;
	private IntList keys, values;
	private final CircularArrayList texts;

	/**
	   Copies one record from another buffer.
	 */
	public void copyFrom(RecordBuffer rb, int index)
	{
		add(rb.keyAt(index),rb.valueAt(index),rb.textAt(index));
	}

	/**
	   Adds a record with the given key, value and text.
	 */
	public void add(int akey, int avalue, String aMessage)
	{
		keys.add(akey);
		values.add(avalue);
		// We intern the string so that the same string won't take up space twice.
		String s = (String)interned.get(aMessage);
		if(s==null) {
			// The stored copy is both the key and the value.
			s = new String(aMessage);
			interned.put(s,s);
		}
		texts.add(s);
		// size counts the added records and indexes the three parallel lists.
		++size;
	}

	public int count() { return size; }

	/**
	 * All three lists are swapped together so the records stay aligned while ArraySort reorders
	 * them.
	 */
	@Override
	public void accept(int j, int k) {
		keys.accept(j,k);
		values.accept(j,k);
		texts.accept(j,k);
	}

	public int valueAt(int record) { return values.get(record); }

	public RecordBuffer(int pinitialCount) {
		keys = new IntList(pinitialCount);
		values = new IntList(pinitialCount);
		texts = new CircularArrayList(pinitialCount);
	}

	public void clear()
	{
		keys = new IntList(0);
		values = new IntList(0);
		texts.clear();
		size = 0;
	}

	/**
	   Sorts the records by key, unless they are sorted already.
	 */
	public void sort()
	{
		// Already sorted keys skip the sort.
		if(!keys.isSorted(true,true))
			ArraySort.sort(this,0,size);
	}

	/**
	   Returns the text of a record.
	 */
	public String textAt(int i) { return (String)texts.get(i); }

	@Override
	public int mapRange(int a, int b) {
		// Keys compare unsigned, so -1 (0xFFFFFFFF) sorts after 1.
		return Comparators.compareUnsigned(keys.get(a),keys.get(b));
	}
	
	public int keyAt(int ai) { return keys.get(ai); }
}
