/*
 * Failure callback for a peer connection attempt. It reports the failure with the signal, then
 * clears the peer's connecting flag.
 */
package prirono;

public class PeerConnectTask implements Runnable
{
    public void run()
    { PeerConnectorBase.reportFailure(peer, signal, "peerconnector");
      peer.connecting= false;
    }


    PeerConnectTask(final PeerConnectorBase peer, final prirono.syncexec2.Launchable signal)
    {
        this.peer= peer;
        this.signal= signal;
    }


    final PeerConnectorBase peer;
    private final prirono.syncexec2.Launchable signal;
}
