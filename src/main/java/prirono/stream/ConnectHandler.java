/*
 * Handles a connect request by scheduling a ConnectTask on the session's component instead of
 * connecting at once. The static accessors let that task read and set the connecting flag and
 * reach the session.
 */
package prirono.stream;

import prirono.osa2.listeners.Connector;

public class ConnectHandler implements Connector {
    final OctoSystem session;
    /**
     * ConnectTask sets this flag when it begins connecting; while it is true, later ConnectTasks
     * on this handler do nothing.
     */
    private boolean connecting;

    @Override
    public void connect(String address, int port) {
        this.session.component.scheduleMT(new ConnectTask(this, address, port));
    }

    ConnectHandler(OctoSystem session) {
        this.session = session;
        this.connecting = false;
    }

    static boolean isConnecting(ConnectHandler handler) {
        return handler.connecting;
    }

    static OctoSystem getSession(ConnectHandler handler) {
        return handler.session;
    }

    static void setConnecting(ConnectHandler handler, boolean connecting) {
        handler.connecting = connecting;
    }
}
