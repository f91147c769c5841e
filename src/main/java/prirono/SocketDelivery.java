package prirono;

import prirono.syncexec2.Listener;
import prirono.syncexec2.TimeoutOperation;

/**
 * Runs when the connector ends: the connection it got runs the handshake document, and without
 * one the caller's socket fails with the connector's status.
 */
final class SocketDelivery implements Runnable
{
    final SplitNode owner;
    private final TimeoutOperation connector;
    private final ByteArraySource document;
    private final HandlerSocket result;

    SocketDelivery(SplitNode owner, TimeoutOperation connector, ByteArraySource document,
            HandlerSocket result)
    {
        this.owner = owner;
        this.connector = connector;
        this.document = document;
        this.result = result;
    }

    @Override
    public void run()
    {
        Listener connection = connector.getCurrentMessage();
        if (connector.isDone() && connection instanceof Connection2) {
            ((Connection2) connection).deliverResult(document);
        } else {
            result.reportFailure(connector, "split3");
        }
    }
}
