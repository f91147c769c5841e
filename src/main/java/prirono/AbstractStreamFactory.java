/*
 * Abstract configuration element that makes datagram socket units and channels for a network
 * context; subclasses supply creation, rebinding, compatibility and kind. resolve simply delegates
 * to rebind, and createWithSettings wraps createUnit so that a listener, when given, is attached
 * before the unit is returned.
 */
package prirono;

import prirono.collect.util.MapCollection;

public abstract class AbstractStreamFactory extends ConfigElement {
	public abstract DatagramSocketBase createUnit(
			NetContext cont);

	public abstract FreshDatagramHandler createChannel(
			NetContext cont,
			ConnectionOptions prefs);

	protected AbstractStreamFactory(MapCollection attrs) {
		super(attrs);
	}

	public ConfigElement resolve(NormalizingRule filter) {
		return rebind(filter);
	}

	protected abstract boolean isCompatible(NetContext cont,
			AbstractStreamFactory other);

	public final DatagramSocketBase createWithSettings(NetContext cont,
			ResultListener listener) {
		DatagramSocketBase hence = createUnit(cont);
		// A null listener leaves the unit with whatever listener createUnit gave it.
		if(listener != null)
			hence.setListener(listener);
		return hence;
	}

	public final EndPoint asHandle() {
		return getSecurity();
	}

	public abstract AbstractStreamFactory rebind(
			NormalizingRule normalizer);

	public abstract int getKind2();

	// Largest header this factory adds; a fixed header is its depth.
	public int getMaxSize() { return getDepth(); }
}
