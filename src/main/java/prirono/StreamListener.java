/*
 * setup is deferred: createListener returns the RouteSession right away and enqueues a
 * DispatcherStarter on the root context's component. An instance builds its datagram channel from
 * the factory and registers run with the channel through whenConnected and addCompletion. run
 * attaches the active listener and adds the channel as a child. sessions holds one
 * OctostreamSocket per sender, filled by openSession. shutdownIfUnused closes the channel and
 * removes it from the socket system's dispatcher table once no session and no listener remain.
 */
package prirono;

import prirono.collect.util.HashMap;

/**
 * Dispatches the datagrams of one channel. Known senders go to their OctostreamSocket in sessions, and
 * unknown senders may open a session through the active listener. Everything else gets a reject
 * reply.
 */
public final class StreamListener extends prirono.syncexec2.LifecycleComponent implements
    ResultListener, Runnable
{
    final HashMap sessions;
    final DatagramSocketBase channel;
    private final EndPoint localHost;
    final SocketSystem context;
    final NetContext config;
    /**
     * May be null; setActiveListener replaces it from outside.
     */
    private RouteSession activeListener;

    @Override
    public void onResult(ReceivedDatagram datagram)
    {
        OctostreamSocket transport = (OctostreamSocket) sessions.get(datagram);
        if (transport != null)
        {
            transport.onResult(datagram);
            return;
        }

        prirono.util.OctoBuffer data = datagram.getDataView();
        // An empty payload from an unknown sender counts as a RESET: it is logged if enabled and
        // dropped with no reply.
        if (data.isEmpty())
        {
            if (context.config.logEnabled)
            {
                String s = "Discarding RESET " + datagram + ": Unknown sender";
                Logger.logObject(s, 15, "octostrm", s);
            }
            datagram.recycle();
        }

        else
        {
            String reason;
            Connection connection;
            // Read once into a local, so every check and the session that may follow use the same
            // listener.
            RouteSession listener = activeListener;

            if (isShutdown())
            {
                reason = "Dispatcher has been shut down";
                connection = null;
            }

            else if (listener == null)
            {
                reason = "No current listener";
                connection = null;
            }

            else if ((listener.transport2 != null) && !listener.transport2.matches(datagram.getSource().getAddress(), localHost.getAddress()))
            {
                reason = "Rejected by IP filter";
                connection = null;
            }

            else
            {
                try
                {
                    // Only a parsed packet whose connection reports ready, which is a SYN, opens a
                    // session; any other packet is rejected, with the connection kept for the log
                    // entry.
                    connection = listener.origin.openConnection(data.slice(), null, null);
                    if (connection.isReady())
                    {
                        openSession(listener, datagram, connection);
                        return;
                    }
                    reason = "Not a SYN";
                } catch (prirono.util.ChainedException e)
                {
                    reason = "Could not parse packet: " + e;
                    connection = null;
                }
            }

            if (context.config.logBadClients)
            {
                String message = "Rejecting " + datagram + ": " + reason;
                if (connection == null)
                    Logger.logWithSource(message, null, 15, "octostrm");

                else Logger.logDetailed(connection, message, 15, "octostrm", message);
            }

            // The reject reply is built in the received datagram's own buffer, which is reset and
            // given the channel header; the buffer is handed back through datagram.parse, and then
            // the datagram is recycled.
            data.reset();
            channel.writeHeader(data);
            datagram.parse(data);
            datagram.recycle();
        }
    }

    private StreamListener(NetContext netContext, AbstractStreamFactory factory,
        RouteSession listener)
    {
        super(netContext.component);
        sessions = new HashMap();
        channel = factory.createWithSettings(netContext, this);
        // Used by the IP filter in onResult.
        localHost = channel.getEndpoint2().asHandle();
        context = netContext.owner;
        config = netContext;
        activeListener = listener;
        // These are registered last, after every field is set, because run reads channel and
        // activeListener.
        channel.whenConnected(this);
        channel.addCompletion(this);
    }

    @Override
    public void run()
    {
        if (activeListener != null)
            activeListener.attachOrFail(channel, "octostreambase", channel
                .getEndpoint2());

        // The channel is added as a child only if it has not already shut down.
        if (!channel.isShutdown())
            addChild(channel, "octostreambase");
    }

    private void onListenerReady(RouteSession l)
    {
        Assert.logAssertion(l == activeListener);
        // Registration goes through a queued RegisterTask, not a direct call, and only for the
        // listener that is currently active.
        config.component.enqueueImmediate(new RegisterTask(this));
    }

    static void setActiveListener(StreamListener c, RouteSession listener)
    {
        c.activeListener = listener;
    }

    private void shutdownIfUnused()
    {
        // Both conditions are needed: an open session or an active listener keeps the channel
        // alive.
        if (sessions.isEmpty() && (activeListener == null))
        {
            if (context.config.logEnabled)
                Logger.logLevel((Object) (this + " is now unused and shuts down"), 15,
                    "socksys");
            channel.requestShutdown();
            // The entry is removed by the channel's endpoint key.
            context.datagramDispatchers.remove(channel.getEndpoint2());
            shutdownWithCode(40120);
        }
    }

    private void openSession(RouteSession l, ReceivedDatagram datagram, Connection connection)
    {
        AbstractStreamFactory peer = datagram.getKey();
        // The peer key is read before the datagram is recycled.
        datagram.recycle();
        OctostreamSocket transport = new OctostreamSocket(channel, l.host, l.route,
            new ProtocolTransport(peer, l.origin, null),
            config.component.toAction(new RemoveStreamTask(this, peer)));
        // The session is stored before the connection is delivered and the reply written, so later
        // datagrams from this peer go straight to the new socket.
        sessions.put(peer, transport);
        transport.deliver(connection);
        transport.writePacket(l.component, null, l);
    }

    static ListenerHandler createListener(ProtocolTransport transport, NetContext netContext)
    {
        RouteSession l = new RouteSession(transport, netContext);
        NetContext root = netContext.root;
        root.component.enqueueImmediate(new DispatcherStarter(root, transport, l));
        return l;
    }

    static void scheduleShutdownCheck(StreamListener c)
    {
        c.shutdownIfUnused();
    }

    @Override
    public String toString()
    {
        return "Octostream listener on " + channel.getEndpoint2();
    }

    static void attachListener(StreamListener c, RouteSession l)
    {
        c.onListenerReady(l);
    }

    StreamListener(NetContext netContext, AbstractStreamFactory factory, RouteSession listener,
        StreamListener marker)
    {
        this(netContext, factory, listener);
    }
}
