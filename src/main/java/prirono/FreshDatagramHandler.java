package prirono;

import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSComponent;

/**
 * The pending result of opening a datagram socket: completes with the socket, or fails.
 */
public class FreshDatagramHandler extends ConnectingSocket {
    private DatagramSocketBase socket;

    public FreshDatagramHandler(NetContext context, AbstractStreamFactory endpoint) {
        super(context, endpoint);
    }

    /** The opened socket; null while pending or after a failure. */
    public final DatagramSocketBase getSocket() {
        return socket;
    }

    public final void handleDatagram(DatagramSocketBase result) {
        socket = result;
        forwardTo(result);
    }

    /** Fails this handler with status when run; for running on its own component. */
    final Runnable completeWith(Status status) {
        return createRunnableFor(status);
    }

    /** Starts this handler on the worker: the worker keeps it and completes it on shutdown. */
    final void start(SyncTSComponent worker) {
        worker.attach(this);
    }
}
