package prirono;

import prirono.syncexec2.SyncShutdownHandler;

/**
 * Sets up the datagram socket of one stream factory on the shared context and hands it to
 * onConnected. Creators run one at a time: each starts once the one before it (next) has ended,
 * and ends with 40001 when its socket runs, else with the socket's status.
 */
public abstract class DispatcherCreator extends SyncShutdownHandler implements Runnable {
    final DispatcherCreator next;
    final AbstractStreamFactory streamFactory;
    protected final NetContext context;
    final ConnectionOptions options;

    protected DispatcherCreator(DispatcherCreator next, AbstractStreamFactory streamFactory, NetContext shared, ConnectionOptions options) {
        this.next = next;
        this.streamFactory = streamFactory;
        this.context = shared;
        this.options = options;
        synchronized (shared.owner.datagramStreams) {
            shared.owner.rootConfig = this;
        }
        if (next == null) {
            shared.component.scheduleMT(this);
        } else {
            next.runOrDefer(shared.component.toAction(this));
        }
    }

    @Override
    public void run() {
        DatagramSocketBase socket = streamFactory.createUnit(context);
        if (socket.isRunning()) {
            onConnected(socket);
            shutdownWithCode(40001);
        } else {
            adoptStatus(socket);
        }
    }

    protected abstract void onConnected(DatagramSocketBase socket);
}
