package prirono;

import prirono.collect.util.HashMap;
import prirono.util.AbstractTextAppender;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

/** A stream with a routing key that does not lead anywhere.
 */
public final class NullStream extends ComponentRoute
{
	final String reason;

	/**
	 * Shared instance whose reason is "null-stream".
	 */
	public static final ComponentRoute NULL_STREAM = new NullStream("null-stream");

	/** Opens a listening socket on the given component group.
	 * @param group the component group to put the socket into.
	 */
	@Override
	public ListenerHandler openSocket(NetContext group) {
		// Both this and openWith pass fixed numeric codes instead of an address.
		return ReceiverTransport.listen(group, this, "Null address",
			40106);
	}

	/** Opens a connection to this address.
	 */
	@Override
	public Connection2 openWith(NetContext channel,
			ConnectionOptions for_, OctoBuffer otherBytes)
	{
		return Connection2.create(channel, this,
			40003);
	}

	/** Returns a marshallable representation of this route.
	 */
	@Override
	public ConfigElement getParent() {
		// This route has no marshallable form, so callers get null.
		return null;
	}

	/** Constructor.
	 * @param reason the reason this address does not lead anywhere.
	 */
	public NullStream(String reason) {
		super(null);
		this.reason = reason;
	}

	/** XML representation of this route.
	 */
	@Override
	protected XmlNode createXml(HashMap m) {
		if (reason != null && reason.length() != 0)
			m.put("why", reason);
		return new XmlNode("unknown", m);
	}

	/** Hash code for this object.
	 */
	@Override
	public int hashCode() {
		// A null reason makes this throw. appendTo accepts one.
		return reason.hashCode();
	}

	/** Rank of this route.
	 */
	@Override
	public int getDepth() {
		return 1000;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean matches(Object r) {
		// Only identity matches, even between instances with the same reason.
		return r == this;
	}

	/** This object is immutable. */
	@Override
	public ComponentRoute copyWith(NormalizingRule r) {
		// Immutable, so normalizing returns this same instance.
		return this;
	}

	@Override
	public int getConnectionMethod() { return 0; }

	@Override
	public AbstractTextAppender copyTo(AbstractTextAppender cb) {
		return cb.appendChar('(').appendNullable(reason).appendChar(')');
	}
}
