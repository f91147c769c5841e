package prirono;

/** Receives proxy lookup results.
 */
public interface ProxyListener extends ScheduledConnection {
	/**
	 * Receives the result of a proxy lookup.
	 */
	void onProxy(NamedLookup addr);
}
