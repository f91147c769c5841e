/*
 * Component route that adds stream framing over a TransportFactory descriptor. openSocket and
 * openWith create the underlying socket through the descriptor and attach it to a new handle.
 * Identity, hash, depth, TLS use and text form all come from the descriptor. withContext applies a
 * rule to both descriptor and attributes, and keeps this instance when neither changes.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.util.AbstractTextAppender;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

public class StreamSource extends ComponentRoute {
    public final TransportFactory descriptor;

    @Override
    public ComponentRoute copyWith(NormalizingRule rule) {
        return withContext(rule);
    }

    @Override
    public final int hashCode() {
        // Only the descriptor contributes, consistent with matches, so attributes never affect the
        // hash; the constant offsets it from the descriptor's own hash.
        return this.descriptor.hashCode() + 28839919;
    }

    public final TransportFactory getDescriptor() {
        return this.descriptor;
    }

    @Override
    public final ListenerHandler openSocket(final NetContext spec) {
        final ReceiverTransport handle = new ReceiverTransport(spec, this);
        // The descriptor's listening socket is registered as a child of the returned handle, and
        // incoming traffic reaches it through a StreamAcceptHandler.
        handle.attach(this.descriptor.createWithOptions(spec, new StreamAcceptHandler(this, handle)), "basepacket", false);
        return handle;
    }

    @Override
    public ConfigElement getParent() {
        return this.getDescriptor();
    }

    @Override
    public final Connection2 openWith(final NetContext spec, final ConnectionOptions options, final OctoBuffer initialData) {
        OctoBuffer data = null;
        // Absent or empty initial data becomes null; otherwise the descriptor receives
        // initialData.sliceFrom(30).
        if (initialData != null && !initialData.isEmpty()) {
            data = initialData.sliceFrom(30);
        }
        if (spec.owner.config.logEnabled) {
            Logger.log((Object) ("Connect: " + this), 15, "socksys");
        }
        final Connection2 request = new Connection2(spec, this);
        final HandlerSocket socket = this.descriptor.create(spec, options, data);
        // The socket becomes the request's "packetbase" child before its completion task is
        // registered.
        request.attach(socket, "packetbase");
        socket.addCompletion(new ConnectResultTask(this, request, socket));
        return request;
    }

    @Override
    public final boolean matches(final Object o) {
        boolean result;
        if (!(o instanceof StreamSource)) {
            result = false;
        } else {
            final StreamSource other = (StreamSource) o;
            result = this.descriptor.equals(other.descriptor);
        }
        return result;
    }

    public StreamSource withContext(final NormalizingRule rule) {
        final TransportFactory factory = rule.apply(this.descriptor);
        final MapCollection collection = rule.normalize(this);
        // Identity checks mean a rule that returns the same descriptor and attribute collection
        // yields this instance, not a copy.
        return (factory != this.descriptor || collection != super.attributes) ? new StreamSource(factory, collection) : this;
    }

    protected StreamSource(final TransportFactory descriptor, final MapCollection collection) {
        super(collection);
        this.descriptor = descriptor;
    }

    @Override
    protected XmlNode createXml(final HashMap map) {
        final XmlNode node = new XmlNode("stream", map);
        // The XML form is a "stream" element built from the attribute map, with the descriptor's
        // XML as its child.
        node.addChild(this.descriptor.toXml());
        return node;
    }

    public StreamSource(final TransportFactory descriptor) {
        this(descriptor, null);
    }

    @Override
    public final boolean usesTls() {
        return this.descriptor.usesTls();
    }

    @Override
    public final AbstractTextAppender copyTo(final AbstractTextAppender appender) {
        return this.descriptor.copyTo(appender).append("[++]");
    }

    @Override
    public final int getDepth() {
        // Each stream layer adds 10 to the descriptor's depth.
        return this.descriptor.getDepth() + 10;
    }
}
