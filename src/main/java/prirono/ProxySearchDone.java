package prirono;

/** The search for a proxy configuration is completed.
 */
public class ProxySearchDone implements Runnable {
	final ProxyLookup owner;
	private final Runnable callback;

	/** {@inheritDoc} */
	@Override
	public void run() {
		Logger.logLevel((Object) ("Finished looking for proxy servers for protocol "
			                + owner.protocol + "; we are " + owner
			                + " and shutdown with status " + owner.getStatusName()),
			                15, "proxy");
		// The final status is logged before addRunnable passes control on to the callback.
		ProxyLookup.addRunnable(owner, callback);
	}

	/** Constructor.
	 * @param owner the proxy lookup that completed.
	 */
	ProxySearchDone(ProxyLookup owner, Runnable callback) {
		this.owner = owner;
		this.callback = callback;
	}
}
