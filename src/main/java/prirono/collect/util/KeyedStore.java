package prirono.collect.util;

/** <p>A store of values looked up by key. The map part of a {@link MapCollection}.
 */
public interface KeyedStore {

	/** <p>Return the value stored for the key, or <code>null</code> if there is none. */
	public Object get(Object key);
}
