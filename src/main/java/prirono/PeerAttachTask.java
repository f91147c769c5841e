/*
 * Continues an SSL client start once the underlying connection finishes. If the connection is not
 * done, the owner is shut down with code 40100. Otherwise its result becomes the owner's
 * transport, a client-mode SslHandshaker is built over it, and that handshake stage runs with the
 * owner's timeout task and the value 10000.
 */
package prirono;

public class PeerAttachTask implements Runnable {

    final SslStartConnection owner;
    private final Connection2 socket;

    @Override
    public void run() {
        if (!socket.isDone()) {
            SslStartConnection.shutdownConnection(owner, 40100);
        } else {
            SslStartConnection.setTransport(owner, socket.getResult());
            SslStartConnection.setSession(owner, new SslHandshaker(SslStartConnection.getSslContext(owner), SslStartConnection.getTransport(owner), "client"));
            SslStartConnection.runStageFor(owner, SslStartConnection.getSession(owner), SslStartConnection.getTimeoutTask(owner), 10000);
        }
    }

    PeerAttachTask(SslStartConnection sshandshakerclient, Connection2 syncconnectionhandler) {
        owner = sshandshakerclient;
        socket = syncconnectionhandler;
    }
}
