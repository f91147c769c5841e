package prirono.collect.util;

/** A map holding exactly one entry.
 */
public final class SingleEntryMap implements MapCollection {

	/** The single key */
	private final Object key;
	
	/** The single value */
	private Object value;
	
	/** Create a map with a single entry. */
	public SingleEntryMap(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	/** {@inheritDoc} */
	@Override
	public Object get(Object key) {
		// A null key matches a stored null key. Null is returned both for a miss and for a null
		// value.
		return containsKey(key) ? value : null;
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return 1;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsKey(Object key) {
		// equals is called on the argument, so a stored null key needs no special case.
		return key == null ? this.key == null : key.equals(this.key);
	}

	/** {@inheritDoc} */
	@Override
	public IIterator iterator() {
		return iterator_2();
	}

	/** {@inheritDoc} */
	@Override
	public Object[] keys() {
		return new Object[] { key };
	}

	/** {@inheritDoc} */
	@Override
	public Object getFirstKey() {
		return key;
	}

	/** {@inheritDoc} */
	@Override
	public IMapIterator iterator_2() {
		// Each call creates a new iterator holding the current key and value.
		return new SingleEntryIterator(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public int keys(Object[] array) {
		// The array must have length at least 1.
		array[0] = key;
		return 1;
	}

	/** When debugging, this may be of help. */
	@Override
	public String toString() {
		return "{"+key+"->"+value+"}";
	}

	/** {@inheritDoc} */
	@Override
	public IMapIterator mapIterator_2() {
		return iterator_2();
	}
}
