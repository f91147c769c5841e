/*
 * Transport description that layers a stream-packet protocol over an inner ComponentRoute. It
 * writes XML and text by wrapping the inner route, compares and hashes on the inner route only,
 * and derives new instances through normalizing rules, returning itself when nothing changed.
 * create opens the inner route, registers a stop task as a completion of the returned
 * HandlerSocket and hands the transport's result to a SocketCallback. createBasic returns a
 * StreamPacketListener instead.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.TaskFactory;
import prirono.util.xml.XmlNode;

final public class StreamPacketProtocol extends TransportFactory {

    final public ComponentRoute transport;

    @Override
    protected XmlNode createXml(HashMap map) {
        XmlNode meta = new XmlNode("streampacket", map);
        meta.addChild(transport.toXml());
        return meta;
    }

    @Override
    public prirono.util.AbstractTextAppender copyTo(prirono.util.AbstractTextAppender asn1) {
        // The text form is the inner route's text followed by "[--]".
        return transport.copyTo(asn1).append("[--]");
    }

    /**
     * Returns this when the rule leaves both the route and the attributes identical by reference;
     * otherwise it builds a new instance from the rule's results.
     */
    public StreamPacketProtocol withContext(NormalizingRule factory) {
        ComponentRoute ct = factory.apply(transport);
        MapCollection children = factory.normalize(this);
        return ct != transport || children != attributes ? new StreamPacketProtocol(ct, children)
                : this;
    }

    /**
     * Attributes are ignored, so two instances over equal transports match even when their
     * attributes differ.
     */
    @Override
    public boolean matches(Object other) {
        boolean equals;
        if (!(other instanceof StreamPacketProtocol)) {
            equals = false;
            return equals;
        }
        StreamPacketProtocol packet = (StreamPacketProtocol) other;
        equals = transport.equals(packet.transport);
        return equals;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the transport, in line with matches.
        return 25555919 + transport.hashCode();
    }

    @Override
    public int getDepth() {
        // The depth is four more than the inner route's depth.
        return 4 + transport.getDepth();
    }

    @Override
    public ConfigElement getParent() {
        return transport;
    }

    /**
     * A new instance made here is built with null attributes, so any attributes of this instance
     * are not carried over.
     */
    private TransportFactory withTransport(ComponentRoute ct) {
        return ct == transport ? this : new StreamPacketProtocol(ct);
    }

    private StreamPacketWriter createPacketStream(PacketBase streamContext) {
        // Each direction of the stream context is wrapped in this protocol separately, using a
        // CompactLengthCodec for framing.
        return new StreamPacketWriter(new CompactLengthCodec(), streamContext, withTransport(streamContext.getOutputStream()), withTransport(streamContext.getInputStream()));
    }

    @Override
    public TransportFactory copyWith(NormalizingRule factory) {
        return withContext(factory);
    }

    @Override
    public Listener2 createBasic(NetContext context) {
        if (context.owner.config.logEnabled)
            Logger.logLevel((new StringBuilder()).append("Listen: ").append(this).toString(), 15, "socksys");
        return new StreamPacketListener(this, context);
    }

    @Override
    public HandlerSocket create(NetContext localContext, ConnectionOptions connectOptions, OctoBuffer data) {
        if (localContext.owner.config.logEnabled)
            Logger.logLevel((new StringBuilder()).append("Connect: ").append(this).toString(), 15, "socksys");
        // The incoming data is marked at its current position before it is passed to the
        // transport.
        if (data != null)
            data.setMark(data.getPosition());
        HandlerSocket proxy = new HandlerSocket(localContext, this);
        Connection2 transportSocket = transport.openWith(localContext, connectOptions, data);
        // The same stop task is registered on the proxy and passed to the callback.
        Runnable processor = TaskFactory.createRegistryStopTask(transportSocket);
        proxy.addCompletion(processor);
        transportSocket.deliverResult(new SocketCallback(this, proxy, processor));
        // The proxy is returned straight away, and its link to the transport is made by
        // SocketCallback when the transport delivers a result.
        return proxy;
    }

    private StreamPacketProtocol(ComponentRoute transport1, MapCollection mapcollection) {
        super(mapcollection);
        transport = transport1;
    }

    /**
     * Public entry point that creates an instance with no attributes.
     */
    public StreamPacketProtocol(ComponentRoute transport) {
        this(transport, null);
    }

    /**
     * Static bridge that lets package helpers reach the private stream factory.
     */
    static StreamPacketWriter createStream(StreamPacketProtocol s, PacketBase ctx) {
        return s.createPacketStream(ctx);
    }
}
