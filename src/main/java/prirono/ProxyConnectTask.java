package prirono;

import prirono.util.OctoBuffer;

/**
 * Runs when the connect of an HTTP exchange has ended: the new connection becomes the exchange's
 * carrier, or its failure ends the exchange.
 */
public final class ProxyConnectTask implements Runnable {
    private final HttpConnection connection;
    private final Connection2 connectRequest;
    private final ComponentRoute route;
    private final OctoBuffer requestBytes;

    ProxyConnectTask(HttpConnection connection, Connection2 connectRequest, ComponentRoute route, OctoBuffer requestBytes) {
        this.connection = connection;
        this.connectRequest = connectRequest;
        this.route = route;
        this.requestBytes = requestBytes;
    }

    @Override
    public void run() {
        if (!connectRequest.isDone()) {
            HttpConnection.connectVia(connection, connectRequest, "connect");
            return;
        }
        connection.carrier = new HttpOutgoingConnection(connectRequest, route);
        connection.reusingCarrier = false;
        HttpConnection.attachCarrierFor(connection);
        // Request bytes that went out with the connect only need the owner; else the request is sent now.
        if (requestBytes != null)
            connection.carrier.setOwner(connection);
        else
            HttpConnection.closeCarrierNow(connection);
    }
}
