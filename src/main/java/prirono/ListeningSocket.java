package prirono;

import java.io.IOException;

import prirono.syncexec2.Status;
import prirono.syncexec2.SyncStatus;

/**
 * A listening TCP socket registered with a TcpSelector. Accepting runs on the selector.
 */
public final class ListeningSocket extends PendingOperation {
    private final ResourceOpener server;
    private AcceptTask acceptTask;

    ListeningSocket(TcpSelector selector, ResourceOpener server) throws IOException {
        super(selector, server);
        this.server = server;
    }

    public EndPoint getLocalAddress() {
        return server.getEndpoint();
    }

    public String getName() {
        return "TCP " + server.getEndpoint();
    }

    /**
     * Runs the accept task on the selector.
     */
    void startAccepting(AcceptTask task) {
        TcpSelector.enqueue(selector, task);
    }

    void setAcceptTask(AcceptTask task) {
        acceptTask = task;
    }

    /**
     * Returns the next pending connection, or null when none is waiting.
     */
    TcpConnection accept() throws IOException {
        return server.openStream();
    }

    public void close(Status reason) {
        complete(reason);
    }

    @Override
    public void register(SyncStatus status) {
        complete(status);
    }

    @Override
    public String toString() {
        return acceptTask == null ? getName() : acceptTask.threadName;
    }
}
