package prirono;

import prirono.syncexec2.SyncTSComponent;

public class ConnectionMoveTask implements Runnable
{
    final TunnelSession owner;
    private final SyncTSComponent target;
    private final EventListener callback;

    ConnectionMoveTask(TunnelSession p_owner,SyncTSComponent target,EventListener callback)
    {
        owner = p_owner;
        this.target=target;
        this.callback=callback;
    }

    /**
     * If target already owns the session's socket and the session is active, channels are rebound
     * in place. Otherwise a new session is built on target from the old one.
     */
    public void run()
    {
        if (target==TunnelSession.getSession(owner).socket.getComponent() && TunnelSession.getSession(owner).state.isActive()) {
            TunnelSession.getSession(owner).readChannel.bind(TunnelSession.getSession(owner).socket,false);
            TunnelSession.getSession(owner).writeChannel.bind(TunnelSession.getSession(owner).socket, false);
            MovedListener.notifyMoved(TunnelSession.getSession(owner));
            callback.onEvent(TunnelSession.getSession(owner).socket);
        }
        else {
            TunnelSession newSession = new TunnelSession(target, owner.flagsOnly, owner.thisConnection, TunnelSession.getSession(owner), null);
            // The callback gets the socket in the first branch and the new session in this one.
            newSession.readChannel.run();
            callback.onEvent(newSession);
        }
    }


}
