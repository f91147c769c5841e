/*
 * Write callback that drives the outbound side of an SSL stream channel: it fills outbound data
 * onto the socket and, when that reports true, updates and dispatches the session state.
 */
package prirono;

import java.io.IOException;

public class ExchangeHandler implements Callback2
{
    final SessionStateSync owner;

    @Override
    public void invoke()
    {
        try
        {
            if (SessionStateSync.getHost(owner).engine.fillOutbound(SslStreamChannel.getSocket(SessionStateSync.getHost(owner))))
            {
                owner.updateState();
                owner.dispatch();
                // Once the handshake is done and the sync is not closed, the handler unregisters
                // itself, shuts the socket down and marks the channel closed; otherwise it tries
                // another fill.
                if (SslStreamChannel.isHandshakeDone(SessionStateSync.getHost(owner)) && (!owner.isClosed()))
                {
                    SslStreamChannel.getSocket(SessionStateSync.getHost(owner)).removeWriteHandler(this);
                    SslStreamChannel.getSocket(SessionStateSync.getHost(owner)).shutdown();
                    SslStreamChannel.setClosed(SessionStateSync.getHost(owner), true);
                }
                else
                {
                    SessionStateSync.getHost(owner).engine.fillOutbound(SslStreamChannel.getSocket(SessionStateSync.getHost(owner)));
                }
            }
        }
        catch (IOException ex)
        {
            // Any I/O failure during either step closes the channel with code 40102.
            SslStreamChannel.closeChannel(SessionStateSync.getHost(owner), 40102);
        }
    }

    ExchangeHandler(SessionStateSync owner)
    {
        this.owner = owner;
    }
    
}
