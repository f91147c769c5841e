package prirono;

import prirono.syncexec2.StatusFactory;
import prirono.syncexec2.SyncTSComponent;

/**
 * Base of the packet sockets: the two transports of the connection, its read handler, and closing
 * with a status.
 */
public abstract class ReadHandlerSocket extends SocketHandlers {
    protected final TransportFactory localEnd;
    protected final TransportFactory remoteEnd;

    protected ReadHandlerSocket(SyncTSComponent owner, TransportFactory localEnd, TransportFactory remoteEnd) {
        super(owner);
        this.localEnd = localEnd;
        this.remoteEnd = remoteEnd;
    }

    public TransportFactory primary() {
        return localEnd;
    }

    public TransportFactory secondary() {
        return remoteEnd;
    }

    /** True until the socket shuts down. */
    public final boolean isAlive() {
        return hasRunningStatus();
    }

    public final boolean close(int code) {
        return shutdownWithCode(code);
    }

    public final boolean closeWithReason(int code, String reason) {
        return shutdownWith(StatusFactory.createStatus(code, reason));
    }

    /** Unsets the read handler and tells the subclass once none is left. */
    @Override
    public void removeReadHandler(Stoppable h) {
        super.removeReadHandler(h);
        if (readHandler == null) onHandlerCleared();
    }

    /** Called when the read handler has been unset. */
    protected void onHandlerCleared() {
    }
}
