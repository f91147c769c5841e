package prirono;

import prirono.syncexec2.Launchable;

/**
 * The connector of one configured intercom peer: each connect runs an outgoing handshake, and its
 * sockets are addressed by the peer's name.
 */
public final class PeerConnectionTask extends PeerConnectorBase {
    private final IntercomComponent intercom;

    PeerConnectionTask(IntercomComponent intercom, String name) {
        super(intercom.component, name);
        this.intercom = intercom;
    }

    @Override
    protected Launchable createConnector() {
        return new Intercom2Handshake(intercom, this, (PeerInfo) intercom.getConfig().peers.get(name));
    }

    /** The peer's side of a client socket, at the remote octoport. */
    @Override
    protected TransportFactory createModel(int port) {
        return new IntercomAddress(name, port);
    }

    /** Our side of a client socket: the local endpoint. */
    @Override
    protected TransportFactory createDefaultModel() {
        return intercom.getConfig().newEndpoint();
    }

    /** The peer's side of a server socket, whose remote port is unknown: the peer's endpoint port. */
    @Override
    protected TransportFactory createFallbackModel() {
        return new IntercomAddress(name, 88888);
    }

    /** Hands the handler the model for that port through its control call. */
    @Override
    protected void applyModel(ConnectionHandler handler, int model) {
        handler.get(model, createModel(model));
    }

    /** The octoport is masked to 16 bits, as the listeners are bound. */
    @Override
    void addChannel(IntercomSocket channel, int port) {
        intercom.replyNoListener(channel, 0xFFFF & port);
    }
}
