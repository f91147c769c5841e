package prirono.collect.util;

/** <p>An entry of a {@link HashMap}, chained to the next entry of the same bucket.
 */
public final class HashNode {

	/** The key, masked so that it is never null. */
	final Object key;

	/** The hash code of the key. */
	final int hash;

	Object value;

	HashNode next;

	public HashNode(Object key, int hash, Object value, HashNode next) {
		this.key = key;
		this.hash = hash;
		this.value = value;
		this.next = next;
	}
}
