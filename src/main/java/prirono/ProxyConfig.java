package prirono;

import prirono.util.ChainedException;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlObject;

/**
 * Base class for proxy configurations.
 *  A proxy configuration encodes the way to connect (or not)
 *  to a given target address.
 */
public abstract class ProxyConfig implements XmlObject {

	/**
	 * Combines the routes of the host's child addresses. An empty child array returns null. So
	 * does one where every child routes to null. If every child routes to exactly DIRECT, DIRECT
	 * is returned. Otherwise the result has one entry per child, in child order.
	 */
	final ConnectionOptions findRoute(ConfigElement host) {
		ConfigElement[] addrs = host.getChildren();
		if (addrs != null) {
			final ConnectionOptions[] values = new ConnectionOptions[addrs.length];
			boolean isDirect = true;
			boolean isLocal = true;
			for(int i = 0; i < addrs.length; i++) {
				ConnectionOptions res = routeFor(addrs[i]);
				values[i] = res;
				if (res != null) isLocal = false;
				if (res != ConnectionOptions.DIRECT) isDirect = false;
			}
			if (isLocal)
				return null;
			else if (isDirect)
				return ConnectionOptions.DIRECT;
			else
				return new ConnectionOptions(values);
		} else {
			// A host without child addresses is routed DIRECT only when its connection method
			// equals 1024. Any other value is logged and returns null.
			int flags = host.getConnectionMethod();
			if (flags == 1024)
				return ConnectionOptions.DIRECT;
			else {
				Logger.logLevel((Object) ("Don't know how to connect to " + host), 12, "pe.PxRslt");
				return null;
			}
		}
	}

	public abstract boolean isProxied();

	public abstract boolean isDirect();

	/** The way to connect to the given host.
	 * @return the connection options for the host, or null if no
	 * way was found to connect to the host.
	 */
	public abstract ConnectionOptions routeFor(ConfigElement host);

	/** XML representation of this proxy configuration. */
	@Override
	public abstract XmlNode toXml();

	public abstract int priority();

	/** {@inheritDoc} */
	@Override
	public final boolean equals(Object o) {
		// Equality compares the XML forms only, so two configs of different subclasses with
		// identical XML are equal.
		return o instanceof ProxyConfig
			&& XmlNode.comparator.compare(toXml(), ((ProxyConfig)o).toXml()) == 0;
	}

	/**
	 * Subclasses can build hashCode on this so that configs equal by XML get equal hashes.
	 */
	protected final int hashKey() {
		return toXml().hashCode() ^ 0x1e739bbb;
	}

	/** {@inheritDoc} */
	@Override
	public abstract int hashCode();

	@Override
	public abstract String toString();

	/** Restores a proxy configuration from an XML node. */
	public static final ProxyConfig parse(XmlElement e)
			throws ChainedException
	{
		// Only the element names noProxy and proxyConfig are accepted. Any other name throws.
		if (e.name() == "noProxy")
			return new NoProxyRule(e);
		else if (e.name() == "proxyConfig")
			return new ProxyConfig2(e);
		else
			throw new ChainedException(e, "Cannot parse the node <" + e.name()
			            + " ...> as a proxy configuration.");
	}
}
