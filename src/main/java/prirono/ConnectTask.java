/*
 * Base for one connect attempt. start2 asks the subclass for a PeerConnectorBase and registers
 * this task as pending with it. When session info arrives, onSessionInfo takes a connection id
 * from the multiplexer and attaches an IntercomSocket that shares this task's buffer and ttl. The
 * connector reference is kept only while the task is pending, so shutdown either removes the task
 * from the connector's list or closes the attempt, depending on how far the task got.
 */
package prirono;

public abstract class ConnectTask extends HandlerSocket
{
    private PeerConnectorBase connector;
    IntercomSocket attempt;
    private final int ttl;
    final prirono.util.OctoBuffer buffer;

    final void onSessionInfo(Multiplexer multiplexer)
    {
        Integer integer = multiplexer.allocateConnId();
        // With no free connection id, the peer is dropped from the connector and the task fails
        // with 40132.
        if (integer == null)
        {
            connector.removePeer(multiplexer);
            fail(40132);
            return;
        }

        // Clearing the connector first means onShutdownEnd no longer touches connector.connectors
        // once the attempt exists.
        connector = null;
        attempt = new IntercomSocket(multiplexer, integer, (TransportFactory) peer,
            ttl);
        attempt.attach(this, buffer);
    }

    protected ConnectTask(NetContext context, TransportFactory address, int ttl,
        prirono.util.OctoBuffer buffer)
    {
        super(context, address);
        this.ttl = ttl;
        this.buffer = buffer;
    }

    @Override
    protected final void onShutdownEnd()
    {
        // If shutdown comes before the task is done, the open attempt is closed with this task's
        // own status code.
        if ((!isDone()) && (attempt != null))
            attempt.close(getStatusCode());

        if (connector != null)
            connector.connectors.remove(this);
    }

    public final void start2()
    {
        // Clearing attempt means a shutdown after this restart cannot close an attempt left from
        // an earlier start.
        attempt = null;
        connector = createConnector();
        if (connector == null)
            fail(40003);

        else connector.addPending(this);
    }

    protected abstract PeerConnectorBase createConnector();
}
