/*
 * Connection that waits for a parent connection and then opens a prefixed stream over it. The
 * constructor registers this as the parent's completion. When run on completion, it reports
 * failure if the parent has no result, or else starts a buffered component on the parent's route,
 * followed by a prefix check.
 */
package prirono;

public final class RelayConnector extends Connection2 implements Runnable
{
    private final Connection2 parent;
    private final int streamId;
    

    public void run()
    {
        final PacketBase route= parent.getResult();
        
        // A parent without a route falls back to reportFailure with the "prefixbase" component
        // instead of opening a buffered component.
        if (route==null) reportFailure(parent, "prefixbase");
        else
        { final prirono.syncexec2.BufferedComponent nc= new prirono.syncexec2.BufferedComponent(route, 2);
          attachChild(nc);
          nc.scheduleRestart(5000);
          nc.start();
          nc.addCompletion(new PrefixCheckTask(this, nc, route) );
}  }


    static boolean isUsable(final RelayConnector g, final int id)
    {
        return g.fail(id);
    }
    

    static int getStreamId(RelayConnector g)
    {
        return g.streamId;
    }


    static boolean attemptRequest(final RelayConnector g, final prirono.syncexec2.Listener parent, final String component)
    {
        return g.reportFailure(parent, component);
    }


    RelayConnector(final Connection2 parent, final PrefixStreamType connection)
    {
        super(parent.context, connection);
        this.parent= parent;
        // streamId comes from the stream type's prefix and is exposed through getStreamId.
        streamId= connection.prefix;
        attachChild(parent);
        parent.addCompletion(this);
    }
}
