package prirono;

public class OctogramSession extends DispatcherCreator {

    final OctogramEndpoint owner;

    OctogramSession(OctogramEndpoint p_owner, DispatcherCreator next, AbstractStreamFactory streamFactory, NetContext shared, ConnectionOptions options) {
        super(next, streamFactory, shared, options);
        owner = p_owner;
    }

    /**
     * Creates one dispatcher per connected socket and registers it under the socket's endpoint
     * under the lock OctogramEndpoint scans the dispatchers with.
     */
    protected void onConnected(DatagramSocketBase socket) {
        if (context.owner.config.logEnabled) Logger.logLevel("Creating octogram dispatcher at " + socket.getEndpoint2(), 15, "socksys");
        OctogramDispatcher c = new OctogramDispatcher(context, socket);
        synchronized (context.owner.datagramStreams) {
            context.owner.counters.put(socket.getEndpoint2(), c);
        }
    }
}
