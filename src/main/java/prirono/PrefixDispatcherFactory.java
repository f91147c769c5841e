package prirono;

public class PrefixDispatcherFactory extends DispatcherCreator {

    final SocksConnector owner;

    PrefixDispatcherFactory(SocksConnector p_owner, DispatcherCreator next, AbstractStreamFactory streamFactory, NetContext shared, ConnectionOptions options) {
        super(next, streamFactory, shared, options);
        owner = p_owner;
    }

    /**
     * Creates one prefix dispatcher per connected socket and registers it under the socket's
     * endpoint, under the lock SocksConnector scans the prefixes with.
     */
    protected void onConnected(DatagramSocketBase socket) {
        PrefixDispatcher2 d = new PrefixDispatcher2(context, socket);
        synchronized (context.owner.datagramStreams) {
            context.owner.prefixes.put(socket.getEndpoint2(), d);
        }
    }
}
