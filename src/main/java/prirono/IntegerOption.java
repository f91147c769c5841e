/*
 * Integer-valued configuration key: read parses the attribute named by this key with
 * ConfigParser.readInt, letting its ChainedException pass on, and isValidValue accepts only
 * Integer objects, never null.
 */
package prirono;

import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.AttributeHolder;

public final class IntegerOption extends PropertyKey {
	@Override
	public Object read(final AttributeHolder holder) throws ChainedException {
		return new Integer(ConfigParser.readInt(holder, this.name));
	}

	IntegerOption(final String name, final int tag) {
		super(name, tag);
	}

	@Override
	public boolean isValidValue(final Object o) {
		return o instanceof Integer;
	}
}
