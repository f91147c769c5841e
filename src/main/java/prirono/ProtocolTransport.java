package prirono;

import prirono.collect.util.HashMap;
import prirono.util.AbstractTextAppender;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

/**
 * Octostream route: a stream protocol spoken over a datagram transport.
 */
public final class ProtocolTransport extends ComponentRoute {
    public final AbstractStreamFactory transport;

    public final Named protocolType;

    // Handed on unchanged to the routes rebuilt from this one.
    final Object protocols;

    public ProtocolTransport(final AbstractStreamFactory transport, final Named protocolType, final Object protocols) {
        super(null);
        this.transport = transport;
        this.protocolType = protocolType;
        this.protocols = protocols;
    }

    public ConfigElement getParent() {
        return transport;
    }

    /** The stream adds no header of its own ahead of the datagram transport's. */
    public int getDepth() {
        return transport.getDepth();
    }

    /** The header rides in the connection's buffer and reaches the socket once it is handed over. */
    public Connection2 openWith(final NetContext c, final ConnectionOptions o, final OctoBuffer header) {
        if (c.owner.config.logEnabled) {
            Logger.logLevel("Connect: " + this, 15, "socksys");
        }
        final Connection2 ret = new Connection2(c, this, header);
        final FreshDatagramHandler attempt = transport.createChannel(c, o);
        attempt.addCompletion(new DirectConnectTask(this, attempt, ret, header));
        return ret;
    }

    /** Client end: our side is the socket's own endpoint, the far side this route; no closer. */
    void attachSession(final DatagramSocketBase sock, final OctoBuffer header, final Connection2 channel) {
        final OctostreamSocket s = new OctostreamSocket(sock, (String) getAttribute(PropertyKey.PARAMS_CLIENT),
                new ProtocolTransport(sock.getEndpoint2(), protocolType, protocols), this, null);
        s.attachSink(channel);
    }

    public ListenerHandler openSocket(final NetContext c) {
        if (c.owner.config.logEnabled) {
            Logger.logLevel("Listen: " + this, 15, "socksys");
        }
        return StreamListener.createListener(this, c);
    }

    public ComponentRoute copyWith(final NormalizingRule r) {
        final AbstractStreamFactory to = r.apply(transport);
        return to != transport ? new ProtocolTransport(to, protocolType, protocols) : this;
    }

    protected XmlNode createXml(final HashMap elements) {
        final XmlNode ret = new XmlNode("octostream", elements);
        transport.writeXml(this, ret);
        return ret;
    }

    /** Text form: transport[octostream]. */
    public AbstractTextAppender copyTo(final AbstractTextAppender b) {
        return transport.copyTo(b).appendString("[octostream]");
    }

    public int hashCode() {
        return transport.hashCode() ^ protocolType.hashCode();
    }

    public boolean matches(final Object o) {
        boolean ret = false;
        if (o instanceof ProtocolTransport) {
            final ProtocolTransport pt = (ProtocolTransport) o;
            ret = protocolType == pt.protocolType && transport.equals(pt.transport);
        }
        return ret;
    }
}
