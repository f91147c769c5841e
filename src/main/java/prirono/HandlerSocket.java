/*
 * Socket that stores a ConnectionHandler. create calls fail with the backlog right after
 * construction. setHandler also forwards to the handler cast to ShutdownEndpoint, so a non-null
 * handler of another type throws ClassCastException.
 */
package prirono;

import prirono.syncexec2.ShutdownEndpoint;

public class HandlerSocket extends ConnectingSocket {
    private ConnectionHandler handler;

    public static HandlerSocket create(NetContext context, TransportFactory factory, int backlog) {
        HandlerSocket socket = new HandlerSocket(context, factory);
        socket.fail(backlog);
        return socket;
    }

    public HandlerSocket(NetContext context, TransportFactory factory) {
        super(context, factory);
    }

    public final ConnectionHandler getHandler() {
        return this.handler;
    }

    public final void setHandler(ConnectionHandler handler) {
        this.handler = handler;
        this.forwardTo((ShutdownEndpoint) handler);
    }
}
