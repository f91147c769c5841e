/*
 * A datagram socket tied to a SocksConnector that passes write, parse, handle and receive on to
 * the dispatcher's listener, keyed by the connector's kind. A negative kind means payloads carry a
 * two-byte prefix, so offsets move back by 2. On receive, the kind is prepended as a short and
 * skipped again afterwards. The constructor registers with the dispatcher under the kind. attached
 * records whether that worked, so transformStatus unregisters only a registered channel.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public final class SocksChannel extends DatagramSocketBase {
    private final SocksConnector connector;
    private final PrefixDispatcher2 dispatcher;
    private boolean attached;
    private final int kind;

    @Override
    protected int write(prirono.util.OctoBuffer data, int offset, Object aux) {
        if (kind < 0) {// negative kinds carry a two-byte prefix before the payload
            offset -= 2;
        }
        // The listener's write result is combined with the kind through
        // SocksConnector.combineHash.
        return SocksConnector.combineHash(dispatcher.listener.write(data, offset, aux),
                kind);
    }

    @Override
    protected AbstractStreamFactory parse(prirono.util.OctoBuffer data, int offset, Object aux) {
        return kind < 0 ?
                new PrefixGram(kind, dispatcher.listener.parse(data, offset - 2, aux)) :
                new GridgramElement(kind, dispatcher.listener.parse(data, offset, aux));
    }

    @Override
    protected boolean handle(AbstractStreamFactory conn2, prirono.util.OctoBuffer data, int offset, Object aux) {
        if (conn2 instanceof SocksConnector) {
            SocksConnector cc2 = (SocksConnector) conn2;
            // Only connectors of the same kind are handled; any other input returns false.
            if (cc2.kind == kind) {
                return dispatcher.listener.handle(cc2.dispatcher, data, kind < 0 ?
                        offset - 2 : offset, aux);
            }
        }
        return false;
    }

    @Override
    public DatagramSocketBase create(SyncTSComponent parent, ResultListener rl) {
        SocksChannel ss;
        if (isRunning()) {
            ss = new SocksChannel(parent, connector, dispatcher, 5);
            ss.setListener(rl);
            // The replacement registers first; attached is then cleared, so a later
            // transformStatus on this channel skips unregister before the 40036 shutdown.
            attached = false;
            shutdownWithCode(40036);
        } else {
            Logger.logLevel((Object) ("Cannot move " + this + ": our status is " + getStatusName()),
                    15, "socksys");
            ss = null;
        }
        return ss;
    }

    @Override
    public ConfigElement getEndpoint() {
        return getEndpoint2();
    }

    @Override
    public AbstractStreamFactory getEndpoint2() {
        return connector;
    }

    @Override
    public boolean receiveInto(Datagram message, prirono.util.OctoBuffer data, int offset,
            AbstractStreamFactory connection) {
        if (connection instanceof SocksConnector) {
            SocksConnector cc = (SocksConnector) connection;
            // Three cases: a matching negative kind gets the prefix added and removed; a connector
            // with kind zero or more passes through unprefixed even if it differs from this kind,
            // e.g. this -3 and connector 4; anything else is logged and refused.
            if (kind < 0 && cc.kind == kind) {
                data.prependShort(kind);
                boolean ok = dispatcher.listener.receiveInto(message, data, offset, cc.dispatcher);
                data.skipBytes(2L);
                return ok;
            } else if (cc.kind >= 0) {
                return dispatcher.listener.receiveInto(message, data, offset, cc.dispatcher);
            }
        }
        Logger.logLevel((Object) ("Cannot send from " + getEndpoint2() + " to " +
                connection), 5, "socksys");
        return false;
    }

    @Override
    public int getAvailable(long timeout) {
        // Reports 1000 when the dispatcher has no listener.
        return dispatcher.listener == null ? 1000 : dispatcher.listener.getAvailable(timeout);
    }

    @Override
    protected Object transformStatus(int status, Object res) {
        if (attached) {
            dispatcher.unregister(kind, this);
        }
        return super.transformStatus(status, res);
    }

    private SocksChannel(SyncTSComponent parent, SocksConnector connector, PrefixDispatcher2 owner, int status) {
        super(parent, connector);
        this.connector = connector;
        this.dispatcher = owner;
        this.kind = connector.kind;
        /*
         * attached stays false until the registration succeeds
         */
        if (owner.register(kind, this, status)) {
            attached = true;
        } else {
            shutdownWithCode(40106);
        }
    }

    SocksChannel(SyncTSComponent parent, SocksConnector connector2, PrefixDispatcher2 owner, int status,
            SocksChannel marker) {
        // The marker argument is ignored.
        this(parent, connector2, owner, status);
    }

}
