/*
 * Shares one transport factory whose sockets and listeners are made with fixed codes, which no
 * normalizing rule changes and which equals only itself.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.util.AbstractTextAppender;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

/** A packet transport that does not lead anywhere.
 */
public final class NullPacket extends TransportFactory
{
	public static final TransportFactory NULL_PACKET = new NullPacket();

	/**
	 * Private, so NULL_PACKET is the only instance, which lets matches compare by identity.
	 */
	private NullPacket() {
		super(null);
	}

	@Override
	public HandlerSocket create(NetContext context, ConnectionOptions settings, OctoBuffer data) {
		return HandlerSocket.create(context, this, 40003);
	}

	@Override
	public Listener2 createBasic(NetContext context) {
		return SocketListener.listen(context.component, this, "Null address", 40106);
	}

	@Override
	public TransportFactory copyWith(NormalizingRule r) {
		// Returned whatever the rule is, so every copy stays the one shared instance.
		return this;
	}

	@Override
	public AbstractTextAppender copyTo(AbstractTextAppender cb) {
		return cb.append("null-packet");
	}

	@Override
	protected XmlNode createXml(HashMap m) {
		return new XmlNode("nullpacket", m);
	}

	@Override
	public ConfigElement getParent() {
		return null;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public int hashCode() {
		// A constant hash fits identity equality, since only one instance exists.
		return 1000;
	}

	@Override
	protected boolean matches(Object r) {
		return r == this;
	}
}
