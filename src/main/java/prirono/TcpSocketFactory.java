/*
 * Opens outgoing TCP connections and starts listeners for a component. Each path first fetches
 * that component's selector through selectorFor, which reads what createFor built. connect turns
 * the peer into an endpoint and hands off to attach. createStream starts a ListenerTask. Failures
 * go back as codes on the returned connection or receiver rather than as exceptions.
 */
package prirono;

import java.io.IOException;

import prirono.syncexec2.CachedResult;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.Transferable;
import prirono.util.ChainedException;
import prirono.util.DataReader;

/**
 * TCP sockets on a network transport. Each component gets its own TcpSelector, cached under this
 * factory.
 */
public final class TcpSocketFactory implements StreamFactory, Transferable {
    final NetworkTransport owner;

    public TcpSocketFactory(NetworkTransport owner) {
        this.owner = owner;
    }

    @Override
    public CachedResult createFor(SyncTSComponent component) {
        try {
            return new TcpSelector(this, component);
        } catch (IOException e) {
            // Not cached, so the next lookup tries again.
            Logger.logFull(e, "Cannot create TCP selector for " + owner, 5, "TcpSel");
            return null;
        }
    }

    private TcpSelector selectorFor(SyncTSComponent component) {
        return (TcpSelector) component.getCachedResult(this);
    }

    @Override
    public Connection2 connect(NetContext context, HostPort peer, DataReader payload) {
        TcpEndpoint target;
        try {
            target = new TcpEndpoint(new EndPoint(peer));
        } catch (ChainedException e) {
            Logger.logLevel((Object) ("Cannot connect to " + peer + ": " + e.getMessage()), 15, "socksys");
            // A peer that cannot become an endpoint gives a connection created with code 40003,
            // and no socket is opened.
            return Connection2.create(context, null, 40003);
        }
        Connection2 ret = new Connection2(context, target, payload);
        // The connection runs unbound and without address reuse, and ret is returned even when
        // attach has already failed it.
        attach(null, false, target, ret);
        return ret;
    }

    @Override
    public ListenerHandler createStream(NetContext context, TcpEndpoint endpoint) {
        TcpSelector selector = selectorFor(context.component);
        if (selector == null) {
            // 40107 is the same code attach uses when the component has no selector, so listeners
            // and connections report a missing selector alike.
            return ReceiverTransport.listen(context, endpoint, "no TCP selector", 40107);
        }
        ReceiverTransport receiver = new ReceiverTransport(context, endpoint);
        // The task starts before the receiver is returned, so it may be used at once.
        new ListenerTask(this, context.component, "Listen " + endpoint, receiver, selector, endpoint).start();
        return receiver;
    }

    @Override
    public void attach(EndPoint local, boolean reuseAddress, TcpEndpoint target, Connection2 future) {
        TcpSelector selector = selectorFor(future.component);
        if (selector == null) {
            future.fail(40107);
            return;
        }
        try {
            // A null local address leaves the channel unbound.
            TcpSocket socket = local == null ? selector.openSocket() : selector.openSocketTo(reuseAddress, local);
            socket.connect(target.address, future);
        } catch (IOException e) {
            Logger.logFull(e, "Cannot connect to " + target, 15, "osf2tcp");
            // An open or connect error ends the connection with 40102 instead of escaping to the
            // caller.
            future.fail(40102);
        }
    }

    @Override
    public String toString() {
        return "TCP on " + owner;
    }
}
