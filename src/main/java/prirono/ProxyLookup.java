/*
 * Base for timed searches for proxy servers for one protocol: subclasses collect what they find in
 * items, and a ProxySearchDone holding the callback, added as a completion in the constructor,
 * runs when the operation ends. The protocol name is normalized once and logged at start.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.CharsetUtil;

public abstract class ProxyLookup extends TimedOperation {
	static void addRunnable(final ProxyLookup lookup, final Runnable runnable) {
		lookup.addCompletion(runnable);
	}

	protected final void verifyNoProxyConfigured() {
		// proxyConfigured starts false; while it is false, the system attribute noproxycnf is set,
		// with its own name as value.
		if (!this.proxyConfigured) {
			this.component.getSystem().setAttribute("noproxycnf", "noproxycnf");
		}
	}

	/** Stops looking once enough proxies are found: the lookup ends with 40001 and keeps its items. */
	public final void flush() {
		shutdownWithCode(40001);
	}

	protected ProxyLookup(final SyncTSComponent component, final String protocol, final Runnable callback) {
		super(component);
		this.protocol = CharsetUtil.normalize(protocol);
		this.callback = callback;
		Logger.logLevel((Object)("Starts looking up proxy servers for protocol " + this.protocol + "; we are " + this), 15, "proxy");
		this.addCompletion(new ProxySearchDone(this, callback));
	}

	/**
	 * Found proxies; flush ends the lookup without clearing them.
	 */
	public final CircularArrayList items = new CircularArrayList();

	private boolean proxyConfigured = false;

	protected final String protocol;

	private Runnable callback;
}
