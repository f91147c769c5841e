package prirono;

import prirono.util.OctoBuffer;

/**
 * Listener that hands incoming sockets to an installed handler. Readiness is taken from that
 * handler, and the endpoint is the route listened on.
 */
public class ReceiverTransport extends IdleAwareComponent implements ListenerHandler, ReadyCheck
{
    protected ResultHandler handler;
    private ComponentRoute address;

    public ReceiverTransport(NetContext context, ComponentRoute address)
    {
        super(context.component);
        this.address = address;
    }

    // A refreshed route state: the listener takes its first child route as its address.
    public void update(ChooseSequence state)
    {
        attach(state.children[0]);
    }

    public static ReceiverTransport listen(NetContext context, ComponentRoute address, String error, int i)
    {
        // An error does not stop creation. It is logged here, and the listener then fails with i.
        if (error != null)
            Logger.logLevel((Object) ("Cannot listen on " + address + ": " + error), 12, "socksys");

        ReceiverTransport listener = new ReceiverTransport(context, address);
        listener.failWithMessage(i, error);
        return listener;
    }

    public static boolean isReadyFor(ResultHandler handler)
    {
        // A handler that does not implement ReadyCheck, or a null one, counts as not ready.
        return handler instanceof ReadyCheck ? ((ReadyCheck) handler).isReady3() : false;
    }

    /** Listens from now on under the given route, as when the bound address differs from the asked one. */
    protected final void attach(ComponentRoute address)
    {
        this.address = address;
    }

    @Override
    public final void setListener(ResultHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public final ComponentRoute getListener()
    {
        return address;
    }

    @Override
    public ConfigElement getEndpoint()
    {
        return address;
    }

    @Override
    public boolean isReady3()
    {
        return isReadyFor(handler);
    }

    @Override
    public void handle(OctoBuffer buffer, PacketBase connection)
    {
        // Every socket is either passed to the handler or shut down, so none is left open unseen.
        if (isShutdown() || handler == null)
        {
            Logger.logLevel((Object) ("Rejecting " + connection + (handler == null
                    ? ": no handler installed" : ": listener has shut down")), 15, "socksys");
            connection.requestShutdown();
        }
        else handler.handle(buffer, connection);
    }
}
