package prirono;

import prirono.util.Payload;

/**
 * A value paired with a timestamp.
 */
public final class CacheEntry {
	public CacheEntry(final Payload p_value,final long p_timestamp) {
		value=p_value;
		timestamp=p_timestamp;
	}
	/**
	 * Package-private and mutable, so entries can be updated in place.
	 */
	Payload value;
	long timestamp;	
}
