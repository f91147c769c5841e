package prirono;

import prirono.collect.util.HashMap;
import prirono.util.CharArray;

/** A label for a route. The name is unique within the set
 * of keys built together.
 */
public final class RouteKey {
	final int index;
	final ComponentRoute route;
	final String name;

	/** Creates keys for the given array of routes.
	 * @param routes the routes to create keys for.
	 * @return the corresponding keys (same size list).
	 */
	static RouteKey[] buildKeys(ComponentRoute[] routes) {
		RouteKey[] keys = new RouteKey[routes.length];

		// A single route is always named "c" and gets no transport part or index.
		if (keys.length == 1) {
			keys[0] = new RouteKey(routes[0]);
		} else {
			// Use the generated names and add the index where they clash.
			HashMap names = new HashMap();
			// The map holds a name's first key until a clash, then null, so the first key is
			// renamed only once. For example, tcp, udp, tcp gives tcp(0), udp, tcp(2).
			for(int i = 0; i < keys.length; i ++) {
				RouteKey k1 = new RouteKey(i, routes[i]);
				String namd = k1.name;

				// Check the key for clashes with other routes.
				if (names.containsKey(namd)) {
					RouteKey val = (RouteKey)names.get(namd);
					// This is the first clash: Rename the other one.
					if (val != null) {
						keys[val.index] = new RouteKey(val);
						names.put(namd, null);
					}
					k1 = new RouteKey(k1);
				} else
					names.put(namd, k1);

				keys[i] = k1;
			}
		}

		return keys;
	}

	/** Constructor. The name is just "c".
	 * @param route the route to create a key for.
	 */
	private RouteKey(ComponentRoute route) {
		this.index = 0;
		this.route = route;
		this.name = "c";

	}

	/** Constructor. The name is generated from the transport flags of the
	 * route and its PNET attribute.
	 * @param index the index of the route.
	 */
	private RouteKey(int index, ComponentRoute route) {
		this.index = index;
		this.route = route;

		// Build the name.
		CharArray buf = new CharArray();
		// Parts are added in the order tcp, http, udp. Flags 3 with PNET "x" give "tcpudp.x". No
		// flags and no PNET give an empty name.
		int flags = route.getConnectionMethod();
		if ((flags & 2) != 0)
			buf.appendText("tcp");
		if ((flags & 4) != 0)
			buf.appendText("http");
		if ((flags & 1) != 0)
			buf.appendText("udp");

		// Append the PNET parameter to the name if it exists.
		String pnetValue = (String)route.getAttribute(PropertyKey.PNET);
		if (pnetValue != null) {
			buf.appendChar2('.').appendText(pnetValue);
		}
		this.name = buf.toString();
	}

	/** Constructor. The name is the name of the other key with its index
	 * appended.
	 * @param org the key to base this one on.
	 */
	private RouteKey(RouteKey org) {
		this.index = org.index;
		this.route = org.route;
		// The index is appended in parentheses, so "tcp" at index 2 becomes "tcp(2)".
		this.name = org.name + "(" + this.index + ")";
	}

	/** Returns the name part of this object.
	 */
	@Override
	public String toString() {
		return name;
	}

	/** Constructor. Takes index and name from the given key but uses
	 * another route.
	 * @param key the key to base this one on.
	 */
	public RouteKey(ComponentRoute route0, RouteKey key)
	{
		// Keeps the label and index, so a route can be replaced without renaming its key.
		this.index = key.index;
		this.route = route0;
		this.name = key.name;
	}
}
