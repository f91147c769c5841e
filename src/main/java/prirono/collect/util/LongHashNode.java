package prirono.collect.util;

/** <p>An entry of an {@link ObjectLongHashMap}, chained to the next entry of the same bucket.
 */
public final class LongHashNode {

	/** The key, masked so that it is never null. */
	final Object key;

	/** The hash code of the key. */
	final int hash;

	long value;

	LongHashNode next;

	public LongHashNode(Object key, int hash, long value, LongHashNode next) {
		this.key = key;
		this.hash = hash;
		this.value = value;
		this.next = next;
	}
}
