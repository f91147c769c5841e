/*
 * Runnable that finishes a direct datagram connect: it takes the socket from the attempt and
 * either attaches a session for it on the owning transport or reports the failure to the channel.
 */
package prirono;

import prirono.util.OctoBuffer;

public class DirectConnectTask implements Runnable
{
    final ProtocolTransport owner;
    private final FreshDatagramHandler attempt;
    private final Connection2 channel;
    private final OctoBuffer callback;

    @Override
    public void run()
    {
        final DatagramSocketBase sock = attempt.getSocket();
        // A null socket means the attempt produced nothing to attach, so the channel gets the
        // failure instead.
        if (sock == null)
        {
            channel.reportFailure(attempt, "dsocket connect");
        }
        else
        {
            owner.attachSession(sock, callback, channel);
        }
    }

    DirectConnectTask(ProtocolTransport owner, FreshDatagramHandler attempt, Connection2 channel, OctoBuffer callback)
    {
        this.owner = owner;
        this.attempt = attempt;
        this.channel = channel;
        this.callback = callback;
    }
    
}
