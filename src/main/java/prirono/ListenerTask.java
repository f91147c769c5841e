/*
 * Opens a listening TCP socket for an endpoint and then accepts connections into a receiver.
 * resolveHosts opens the socket through the selector and returns either a no-error status or a
 * 40102 status carrying the IO message. onShutdownComplete then branches on isDone. When not done,
 * it closes any opened socket and gives the receiver this task's result. Otherwise it reports a
 * differing bound address, registers a completion that stops the socket, starts the receiver and
 * begins accepting. The constructor makes this task depend on the receiver.
 */
package prirono;

import java.io.IOException;

import prirono.syncexec2.SyncTSComponent;

public class ListenerTask extends prirono.syncexec2.BlockingOperation {
    // currentListeningSocket
    ListeningSocket serverSocket;
    private final ReceiverTransport receiver;
    final TcpSocketFactory factory;
    private final TcpSelector selector;
    private final TcpEndpoint endpoint;

    @Override
    protected prirono.syncexec2.Status resolveHosts() {
        prirono.syncexec2.Status status;
        try {
            serverSocket = selector.openStream(endpoint.address, endpoint.reuseAddress);
            status = prirono.syncexec2.StatusCodes.NO_ERROR;
        } catch (IOException e) {
            Logger.logFull(e, "Cannot listen on " + endpoint, 15,
                    "osf2tcp");
            status = prirono.syncexec2.StatusFactory.createStatus(40102,
                    e.getMessage());
        }
        return status;
    }

    @Override
    protected void onShutdownComplete() {
        // When not done, serverSocket may still be null if opening failed, hence the null check
        // before closing.
        if (!isDone()) {
            if (serverSocket != null) {
                serverSocket.close(getStopReason());
            }
            receiver.setResult(this, "listener");
            return;
        }
        EndPoint ep = serverSocket.getLocalAddress();
        // Only a bound address that differs from the requested one is announced to the receiver as
        // a new endpoint.
        if (!ep.sameAs(endpoint.address)) {
            receiver.onAttached(new TcpEndpoint(ep));
        }
        AcceptTask accept = new AcceptTask(this, receiver);
        receiver.addCompletion(prirono.util.TaskFactory
                .createRegistryStopTask(serverSocket));
        receiver.startIfIdle();
        serverSocket.startAccepting(accept);
    }

    ListenerTask(TcpSocketFactory factory,
            SyncTSComponent parent,
            String name, ReceiverTransport receiver,
            TcpSelector selector,
            TcpEndpoint endpoint) {
        super(parent, name);
        this.factory = factory;
        this.receiver = receiver;
        this.selector = selector;
        this.endpoint = endpoint;
        dependOn(receiver);
    }

}
