/*
 * Describes an address made of a port layered over an inner stream factory, and creates connecting
 * channels and listening units for it. Both operations share SocketSystem.counters, a map from
 * inner addresses to dispatchers that is guarded by system.datagramStreams. createUnit registers
 * or reuses one dispatcher per normalized inner address. connectWithDispatchers searches that map
 * for a compatible dispatcher before falling back to a new session. The port 99999 means any port;
 * when listening, a concrete port is allocated from the dispatcher.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.MapCollection;
import prirono.collect.util.PooledLinkedList;
import prirono.syncexec2.SyncShutdownHandler;
import prirono.util.AbstractTextAppender;
import prirono.util.xml.XmlNode;

/**
 * An octogram address: a port on top of an inner stream address.
 */
public final class OctogramEndpoint extends AbstractStreamFactory {

    public final int port;

    public final AbstractStreamFactory inner;


    public OctogramEndpoint(int port, AbstractStreamFactory inner) {
        this(port, inner, null);
    }

    /**
     * Used by the public constructor with null attributes, and by rebindTarget with the normalized
     * attributes.
     */
    private OctogramEndpoint(int port, AbstractStreamFactory inner,
            MapCollection c) {
        super(c);

        this.inner = inner;

        // 99999 stands for any port and is kept as it is
        if (port != 99999) {
            // The cast keeps the low 16 bits as a signed value, so 40000 is stored as -25536 and
            // 65535 as -1.
            this.port = (short)port;
        }
        else {
            this.port = port;
        }
    }


    @Override
    public int getKind2() {
        // Kind and depth are the inner values plus fixed offsets of 4 and 12.
        return inner.getKind2() + 4;
    }


    //-------------------------------------------------------------------------
    //----------------------METHODS-AND-PROPERTIES-----------------------------
    //-------------------------------------------------------------------------
    @Override
    public boolean usesTls() {
        return port == 99999 || inner.usesTls();
    }


    /**
     * Combines the inner hash with the port shifted into the high 16 bits.
     */
    @Override
    public int hashCode() {
        return hashPair(inner.hashCode(), port);
    }

    static int hashPair(int innerHash, int port) {
        // The port occupies the high 16 bits, so port 80 adds 0x00500000 to the inner hash. The
        // same constant is subtracted from every hash.
        return (port << 16) + innerHash - 1992814333;
    }


    @Override
    public boolean matches(Object o) {
        // Port and inner address must both be equal; attributes are not compared.
        boolean result = false;

        if (o instanceof OctogramEndpoint) {
            OctogramEndpoint other = (OctogramEndpoint)o;

            result = this.port == other.port &&
                this.inner.equals(other.inner);
        }

        return result;
    }


    //-------------------------------------------------------------------------
    //----------------------------CONNECT---------------------------------------
    //-------------------------------------------------------------------------
    /**
     * Connects through a compatible dispatcher if one can allocate a port,
     * otherwise through a new session.
     */
    @Override
    public FreshDatagramHandler createChannel(NetContext context,
            ConnectionOptions options) {
        if (context.owner.config.logEnabled) {
            Logger.logLevel((Object) ("Connect: " + this), 15, "socksys");
        }

        // The handler is returned at once. It is completed by fail, by handleDatagram or later by
        // the scheduled ready task.
        FreshDatagramHandler result = new FreshDatagramHandler(context, this);

        // A null options value fails the handler immediately with 40027, and no connection is
        // attempted.
        if (options == null) {
            result.fail(40027);
        }
        else {
            connectWithDispatchers(result, context, options);
        }

        return result;
    }


    /**
     * Looks for a compatible dispatcher that can allocate a port; without
     * one, a new session is created and scheduled.
     */
    private void connectWithDispatchers(FreshDatagramHandler callback,
            NetContext context, ConnectionOptions options) {
        SocketSystem system = context.owner;
        DatagramSocketBase result = null;
        DispatcherCreator updater = null;

        // createUnit holds the same monitor, so no dispatcher is added to counters while this scan
        // runs.
        synchronized (system.datagramStreams) {
            /*
             * First, check if a usable dispatcher exists.
             */
            IMapIterator itr = system.counters.mapIterator();

            while (itr.hasNext2()) {
                AbstractStreamFactory addr = (AbstractStreamFactory)itr.next();

                // Compatibility is decided by the inner addresses alone; this endpoint's own port
                // plays no part.
                if (inner.isCompatible(context, addr)) {
                    OctogramDispatcher dispatcher =
                        (OctogramDispatcher)itr.currentValue();

                    // allocatePort returns 0 when no port is free, and that dispatcher is then
                    // skipped.
                    int entryPort =
                        dispatcher.allocatePort(true, context.random);

                    if (entryPort != 0) {
                        if (system.config.logEnabled) {
                            Logger.logLevel((Object) ("Using " + addr +
                                " dispatcher(" + entryPort + ") for connecting to " + this), 15,
                                "socksys");
                        }

                        OctogramEndpoint endpoint =
                            new OctogramEndpoint(entryPort, addr);

                        result = new DispatchedSocket(
                            context.component, endpoint, dispatcher, false);

                        // A socket that is not running is discarded and the scan moves on, so the
                        // first running socket wins.
                        if (result.isRunning()) {
                            break;
                        }

                        result = null;
                    }
                }
            }

            // rootConfig is read inside the lock; it is passed to the new session if no dispatcher
            // was used.
            updater = system.rootConfig;
        }

        // The callback is invoked, or the session created, only after the lock is released.
        if (result != null) {
            callback.handleDatagram(result);
        }
        else {
            // No dispatcher fit, so a new session is created, its ready task is scheduled on the
            // context's component once the session has ended.
            SyncShutdownHandler callback2 = new OctogramSession(OctogramEndpoint.this,
                updater, inner, context.root, options);

            callback2.runOrDefer(context.component.toAction(
                new SocketReadyTask(OctogramEndpoint.this, callback2, callback, context,
                    options)));
        }
    }


    /**
     * Static entry point that lets other classes in the package run the dispatcher search again
     * for a given endpoint.
     */
    static void startConnect(OctogramEndpoint endpoint,
            FreshDatagramHandler callback, NetContext context,
            ConnectionOptions options) {
        endpoint.connectWithDispatchers(callback, context, options);
    }


    @Override
    public ConfigElement getParent() {
        return inner;
    }


    @Override
    public AbstractStreamFactory rebind(NormalizingRule logic) {
        return rebindTarget(logic);
    }


    /**
     * Returns this when both the rebound inner address and the normalized attributes are the same
     * instances as before. Otherwise it builds a new endpoint that keeps the port.
     */
    public OctogramEndpoint rebindTarget(NormalizingRule logic) {
        AbstractStreamFactory newInner = logic.apply(inner);

        MapCollection newc = logic.normalize(OctogramEndpoint.this);

        if (newInner != inner || newc != attributes) {            
            return new OctogramEndpoint(port, newInner, newc);
        }

        return this;
    }


    @Override
    public int getDepth() {
        return inner.getDepth() + 12;
    }


    //-------------------------------------------------------------------------
    //----------------------TO-AND-FROM-STRING---------------------------------
    //-------------------------------------------------------------------------            
    @Override
    public AbstractTextAppender copyTo(AbstractTextAppender buf) {
        return inner.copyTo(buf).appendChar(':').appendInt(port);
    }


    @Override
    public DatagramSocketBase createUnit(NetContext context) {
        if (context.owner.config.logEnabled) {
            Logger.logLevel((Object) ("Listen: " + this), 15, "socksys");
        }

        // The inner address is fully normalized first, so equivalent inner addresses map to one
        // key in counters and share one dispatcher.
        AbstractStreamFactory newOwner = inner.rebind(NormalizingRule.FULL);

        synchronized (context.owner.datagramStreams) {
            Object dispatcherO = context.owner.counters.get(newOwner);

            OctogramDispatcher dispatcher;

            // An existing entry is reused. Otherwise a new dispatcher is created and registered,
            // so later listeners and connects find it.
            if (dispatcherO instanceof OctogramDispatcher) {
                dispatcher = (OctogramDispatcher)dispatcherO;
            }
            else {
                dispatcher =
                    new OctogramDispatcher(context.root, newOwner);

                context.owner.counters.put(newOwner, dispatcher);
            }

            OctogramEndpoint forRegistration = OctogramEndpoint.this;

            // For the any-port value a concrete port is allocated. The endpoint registered instead
            // uses that port, the normalized inner address and this endpoint's attributes.
            if (port == 99999) {
                int entryPort = dispatcher.allocatePort(
                        false, context.random);

                forRegistration =
                    new OctogramEndpoint(entryPort, newOwner, attributes);
            }

            return new DispatchedSocket(context.component,
                    forRegistration, dispatcher, false);
        }
    }


    @Override
    protected boolean isCompatible(NetContext net,
            AbstractStreamFactory other) {
        // Ports are ignored; only the inner addresses need to be compatible.
        return other instanceof OctogramEndpoint &&
                inner.isCompatible(net, ((OctogramEndpoint)other).inner);
    }


    @Override
    protected XmlNode createXml(HashMap attr) {
        PooledLinkedList children = new PooledLinkedList();

        attr.put("octoport", Integer.toString(port));

        // a prefixed UDP address is written as attributes instead of a child node
        if (inner instanceof PrefixGram && matches(inner)) {
            PrefixGram innerPrefix = (PrefixGram)inner;

            if (innerPrefix.dispatcher instanceof UdpAddress && innerPrefix.matches(innerPrefix.dispatcher)) {
                if (innerPrefix.kind != -1) {
                    attr.put("prefix", Integer.toString(innerPrefix.kind));
                }

                ((UdpAddress)innerPrefix.dispatcher).storeTo(attr);

                return new XmlNode("octogram", attr, children);
            }
        }

        // The inner address is written as the only child node of the "octogram" element.
        children.add(inner.toXml2());

        return new XmlNode("octogram", attr, children);
    }


}
