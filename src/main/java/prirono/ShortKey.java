/*
 * Mutable key wrapping a short: equality and hash both use only the value, and the hash is the
 * short itself, e.g. -1 for value -1.
 */
package prirono;

public final class ShortKey {
	short value;

	@Override
	public boolean equals(Object o) {
		return o instanceof ShortKey && ((ShortKey)o).value == this.value;
	}
	
	@Override
	public int hashCode() {
		return this.value;
	}
	ShortKey() {
		super();
	}
}
