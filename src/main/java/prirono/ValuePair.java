package prirono;

/**
 * A value with a tag byte.
 */
public final class ValuePair {

	byte tag;

	long value;

	private ValuePair(long value, byte tag) {
		this.value = value;
		this.tag = tag;
	}

	/**
	 * Only value and tag are kept from the arguments.
	 */
	ValuePair(long value, byte tag, ValuePair this1) {
		this(value, tag);
	}
}
