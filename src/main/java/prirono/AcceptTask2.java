package prirono;

import java.io.IOException;

import prirono.syncexec2.StatusFactory;

/**
 * Accepts the connections of a listening socket whenever the selector reports it ready, and hands
 * each one to the receiver as a TcpSocket.
 */
final class AcceptTask2 implements Runnable {
    private final ReceiverTransport receiver;
    private final ListeningSocket socket;
    private final String name;

    AcceptTask2(ReceiverTransport receiver, ListeningSocket socket, AcceptTask task, String name) {
        this.receiver = receiver;
        this.socket = socket;
        this.name = name;
    }

    void start() {
        socket.setAcceptHandler(this);
    }

    @Override
    public void run() {
        try {
            TcpConnection connection;
            while ((connection = socket.accept()) != null) {
                receiver.handle(null, new TcpSocket(socket.selector, connection, true));
            }
        } catch (IOException e) {
            Logger.logFull(e, name + " failed", 15, "osf2tcp");
            socket.clearAcceptHandler(this);
            socket.close(StatusFactory.createStatus(40102, e.getMessage()));
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
