/*
 * Moves a tunnel session onto a target component. If the session already lives on the target and
 * is active, it reschedules both channels, notifies MovedListener and hands the existing component
 * to the callback. Otherwise it builds a new TunnelSession on the target from the old one and the
 * owner's two ends, runs its read channel once and passes the new session to the callback.
 */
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

    public void run()
    {
        if (target==TunnelSession.sessionOf(owner).component.getComponent() && TunnelSession.sessionOf(owner).active) {
            TunnelSession.sessionOf(owner).readChannel.schedule();
            TunnelSession.sessionOf(owner).writeChannel.schedule();
            MovedListener.notifyMoved(TunnelSession.sessionOf(owner));
            callback.onEvent(TunnelSession.sessionOf(owner).component);
        }
        else {
            TunnelSession newSession = new TunnelSession(target, owner.localEnd, owner.remoteEnd, TunnelSession.sessionOf(owner), null);
            newSession.readChannel.run();
            callback.onEvent(newSession);
        }
    }


}
