/*
 * Base factory for transports built from a map collection: subclasses supply create, createBasic
 * and copyWith, while the final helpers build sockets, listeners and stream descriptors from them.
 */
package prirono;

import prirono.collect.util.MapCollection;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

public abstract class TransportFactory extends ConfigElement {
    public static final Visitor defaultPriority = new LayerWrapper();

    protected final HandlerSocket createBound(final NetContext serviceContext, final ConnectionOptions settings,
        final OctoBuffer data, final SyncTSComponent component) {
        // The given component must differ from the service context's own; the assertion enforces
        // this before a SocketConnect is built.
        Assert.checkAssertion(serviceContext.component != component);
        return new SocketConnect(this, serviceContext, component, settings, data);
    }

    public abstract HandlerSocket create(final NetContext serviceContext, final ConnectionOptions settings,
        final OctoBuffer data);

    public final HandlerSocket createDefault(final NetContext serviceContext, final ConnectionOptions settings) {
        // Passes null as the initial data buffer.
        return create(serviceContext, settings, null);
    }

    protected final Listener2 createForComponent(final NetContext serviceContext, final SyncTSComponent component) {
        Assert.checkAssertion(serviceContext.component != component);
        return new ListenDelegator(this, serviceContext, component);
    }

    public abstract Listener2 createBasic(final NetContext serviceContext);

    public final Listener2 createWithOptions(final NetContext serviceContext, final EventListener component) {
        final Listener2 result = createBasic(serviceContext);
        // With a null component no listener is set on the result.
        if (component != null)
            result.setListener(component);
        return result;
    }

    /**
     * Final and empty, so subclasses cannot add checks here.
     */
    @Override
    public final void checkPacketsOnly() {
    }

    public abstract TransportFactory copyWith(NormalizingRule config);

    @Override
    public ConfigElement resolve(final NormalizingRule config) {
        // Resolving a configuration yields a copy made by the subclass's copyWith.
        return copyWith(config);
    }

    protected TransportFactory(MapCollection elements) {
        super(elements);
    }

    public StreamSource newDescriptor() {
        return new StreamSource(this);
    }
}
