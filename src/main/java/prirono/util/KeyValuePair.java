/*
 * Immutable pair of two objects, either of which may be null, with value equality and a hash
 * computed once and cached.
 */
package prirono.util;

public final class KeyValuePair {

	public final Object first;
	public final Object second;

	public KeyValuePair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}

	/**
	 * Zero means not yet computed; hashCode never stores zero.
	 */
	private int hash = 0;

	@Override
	public int hashCode() {
		if (hash == 0) {
			hash = hashPair(first, second);
			// A real hash of zero becomes 42, so it is not recomputed on every call.
			if (hash == 0)
				hash = 42;

		}

		return hash;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof KeyValuePair == false)
			return false;

		KeyValuePair p2 = (KeyValuePair) other;

		// Cached hashes that differ reject the pair before any field comparison.
		if (hashCode() != p2.hashCode())
			return false;

		if (this == p2)
			return true;

		return (first == null ? p2.first == null : first.equals(p2.first))
				&& (second == null ? p2.second == null : second.equals(p2.second));

	}

	public static int hashPair(Object key, Object value) {
		return HashMix.hashInts(key == null ? 0 : key.hashCode(),
				value != null ? value.hashCode() : 0);
	}

}
