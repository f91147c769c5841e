/*
 * Represents an address list with no entries: it reports size 0, returns an empty array, ignores
 * setAddresses, maps to itself and prints as {}.
 */
package prirono;

import prirono.util.AbstractTextAppender;

/** There are no means to get to this address.
 */
public final class NoRoutes extends AddressList {
	/**
	 * getAddresses returns this one empty array on each call.
	 */
	private final ConfigElement[] emptyRoutes = new ConfigElement[0];

	/** {@inheritDoc}*/
	@Override
	public AddressList mapEach(Visitor eda2) {
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public AddressSequence getKind() {
		return new EmptyIterator(this);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o){
		// Any two NoRoutes are equal, which fits the constant hash code 0.
		return o instanceof NoRoutes;
	}

	/** {@inheritDoc} */
	@Override
	public void setAddresses(ConfigElement[] settings) {
	}

	/** {@inheritDoc} */
	@Override
	public ConfigElement[] getAddresses() {
		return emptyRoutes;
	}

	@Override
	public AbstractTextAppender copyTo(AbstractTextAppender cb) {
		return cb.appendNullable("{}");
	}

	/** {@inheritDoc}*/
	@Override
	public int size() {
		return 0;
	}
}
