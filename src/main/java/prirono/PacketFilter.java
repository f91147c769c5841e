/*
 * Decides whether an HTTP response header matches.
 */
package prirono;

public
interface PacketFilter {
	public
	boolean matches(HttpResponseHeader $);
}
