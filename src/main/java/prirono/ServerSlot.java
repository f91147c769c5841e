/*
 * Mutable record of route, connector, active flag and failure count kept against one route key,
 * with helpers that build one slot per key.
 */
package prirono;

@SuppressWarnings("javadoc")
public final class ServerSlot {
	static void fill(RouteKey[] src, ServerSlot[] dst) {
		// dst must be at least as long as src.
		for(int i = 0; i < src.length; i++) dst[i] = new ServerSlot(src[i]);
	}
	public String toString() { return server + " with " + route; }

	static ServerSlot[] createSlots(RouteKey[] servers) {
		ServerSlot[] ret = new ServerSlot[servers.length];
		fill(servers, ret);
		return ret;
	}
	ServerSlot(RouteKey server2) { this.server = server2; }
	ConnectionOptions route;
	FlowControlTask connector;
	boolean active;
	int failures = 0;
	final RouteKey server;
}
