/*
 * Property key accepting only NamedSource instances as values; null is rejected.
 */
package prirono;

import prirono.util.NamedSource;

public class TypeMatcher extends PropertyKey {
	public boolean isValidValue(Object value) {
		return value instanceof NamedSource;
	}

	TypeMatcher(String name0, int assignedValue) {
		super(name0, assignedValue);
	}
}
