/*
 * Immutable holder pairing a label and a priority with resource settings.
 */
package prirono;

public final class AddressEntry
{
public final String label;
public final ResourceSettings target;
public final int priority;
public AddressEntry(String l, ResourceSettings r, int sel)
{
	label = l;
	target = r;
	priority = sel;
}
}
