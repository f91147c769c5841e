/*
 * Listener that hands each incoming connection event to an installed receiver, and rejects the
 * event when the listener has shut down or no receiver is set. Readiness is taken from the
 * receiver, and the local address also serves as the reported endpoint. The static listen method
 * logs any error, builds a listener and calls failWithMessage on it with the given code and error.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public class SocketListener extends AbstractSocketHandler implements Listener2, Readiness
{
    protected EventListener receiver;
    private TransportFactory localAddress;

    @Override
    public final void setListener(EventListener receiver)
    {
        this.receiver = receiver;
    }

    public static Listener2 listen(SyncTSComponent component, TransportFactory address, String error, int i)
    {
        // An error does not stop creation. It is logged here, and the listener then fails with i.
        if (error != null)
            Logger.logLevel((Object) ("Cannot listen on " + address + ": " + error), 12, "socksys");

        SocketListener listener = new SocketListener(component, address);
        listener.failWithMessage(i, error);
        return listener;
    }

    public final void setLocalAddress(TransportFactory address)
    {
        localAddress = address;
    }

    @Override
    public final void onEvent(ConnectionHandler handler)
    {
        // Events already handled elsewhere are ignored, so nothing is rejected or forwarded twice.
        if (!handler.isHandled())
        {
            if (isShutdown())
                handler.reject("Listener has shut down");
            else
            {
                if (receiver == null)
                    handler.reject("No receiver object installed");
                else receiver
                            .onEvent(handler);
            }
        }
    }

    public static boolean isReceiverListening(EventListener receiver)
    {
        // A receiver that does not implement Readiness, or a null one, counts as not ready.
        return (receiver instanceof Readiness?
                ((Readiness) receiver).isReady2()
                : false);
    }

    public final TransportFactory getLocalAddress()
    {
        return localAddress;
    }

    public SocketListener(SyncTSComponent component, TransportFactory address)
    {
        super(component);
        localAddress = address;
    }

    @Override
    public final boolean isReady2()
    {
        return isReceiverListening(receiver);
    }

    @Override
    public ConfigElement getEndpoint()
    {
        return getLocalAddress();
    }
}
