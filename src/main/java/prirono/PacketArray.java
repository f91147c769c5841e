/*
 * Address list of two or more configuration entries in one array: it groups entries by server id,
 * prints them as {a,b,...}, equals any AddressList with an equal array, and caches its hash.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Comparators;
import prirono.collect.util.HashMap;
import prirono.util.AbstractTextAppender;
import prirono.util.ArraySort;

public final
class PacketArray extends AddressList {
	// groups the entries by server id, with the ids sorted.
	@Override public
	AddressSequence getKind() {
		// Each server id maps to its entries in array order; the ids are then sorted as strings
		// for EntryList.
		HashMap groups = new HashMap();
		for (ConfigElement entry : items) {
			String serverId = entry.getServerIdOrDefault();
			CircularArrayList group = (CircularArrayList) groups
					.get(serverId);
			if (group == null) {
				groups.put(serverId, group = new CircularArrayList());
			}
			group.add(entry);
		}
		
		String[] categories = new String[groups.size()];
		groups.keys(categories);
		ArraySort.sort(categories, Comparators.STRING);
		return new EntryList(this, categories, groups);
	}
	
	@Override public
	AbstractTextAppender copyTo(AbstractTextAppender buf) {
		buf.appendChar('{');
		
		for (int i = 0; i < items.length; ++i) { // write
			if (i >= 1) {
				buf.appendChar(',');
			}
			buf.appendObject(items[i]);
		}
		buf.appendChar('}');
		return buf;
	}
	
	@Override public
	boolean equals(Object $) {
		boolean result;
		if (!($ instanceof AddressList)) {
			result = false;
		} else {
			final AddressList $2 = (AddressList) $;
			result = (ArraySort.arraysEqual(this.items, $2.getAddresses()));
		}
		return result;
	}
	
	/**
	 * The second argument is ignored.
	 */
	PacketArray(ConfigElement[] items2, PacketArray a) {
		this(items2);
	}
	
	@Override public
	ConfigElement[] getAddresses() {
		// Returns the backing array itself.
		return items;
	}
	
	@Override public
	int hashCode() {
		int result = cachedHash;
		if (result == 0) {
			// Sum of element hashes on a fixed base, wrapping on overflow; a sum of 0 is replaced
			// because 0 marks the cache as not yet computed.
			result = 130873;
			for (int i = 0; i < items.length; i++) {
				result += items[i].hashCode();
			}
			if (result == 0) {
				result = 42845582;
			}
			cachedHash = result;
		}
		return result;
	}
	
	@Override public
	int size() {
		return items.length;
	}
	
	@Override public
	void setAddresses(ConfigElement[] $) {
		// Copies entries out of this list into the given array, which needs at least size() slots.
		System.arraycopy(items, 0, $, 0, items.length);
	}
	
	private PacketArray(ConfigElement[] items2) {
		this.items = items2;
		Assert.checkAssertion(items2.length > 1);
	}
	
	int cachedHash = 0;
	private final ConfigElement[] items;
}
