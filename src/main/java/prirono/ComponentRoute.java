/*
 * Describes a route that subclasses open as a Connection2 or as a listening socket. connect and
 * open both reach the abstract openWith with no metadata buffer; connect takes the NetContext from
 * the component's clock timer and gets its options from that context's proxy config for this
 * route. Routes sit in a ConfigElement parent chain that isLocal climbs, and resolving a route
 * against a rule returns copyWith's result.
 */
package prirono;

import prirono.collect.util.MapCollection;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.CharArray;
import prirono.util.OctoBuffer;

public abstract class ComponentRoute extends ConfigElement
{
    public final Connection2 connect(SyncTSComponent c)
    {
        final NetContext na = c.getClockTimer();
        final OctoBuffer h = null;
        return openWith(na, na.getProxyConfig().routeFor(this), h);
    }

    public final Connection2 open(NetContext na, ConnectionOptions opts)
    {
        final OctoBuffer h = null;
        return openWith(na, opts, h);
    }

    public final ListenerHandler openWithOptions(NetContext na, ResultHandler optionsHandler)
    {
        // The listener is attached only when one is given; with null the handler is returned as
        // openSocket made it.
        final ListenerHandler h = openSocket(na);
        if(optionsHandler != null)
        {
            h.setListener(optionsHandler);
        }
        return h;
    }

    public abstract Connection2 openWith(NetContext na, ConnectionOptions opts, OctoBuffer meta);

    public abstract ListenerHandler openSocket(NetContext na);

    protected ComponentRoute(MapCollection mm)
    {
        super(mm);
    }

    public abstract ComponentRoute copyWith(NormalizingRule map);

    /** Whether only opening this route fixes its address, as judged by the route it wraps. */
    public boolean isLocal()
    {
        final ConfigElement base = getParent();
        // Recursive: a route whose parent is not a ComponentRoute answers false, which ends the
        // climb.
        return base instanceof ComponentRoute && ((ComponentRoute) base).isLocal();
    }

    public String toDescription()
    {
        final CharArray ret = new CharArray();
        ret.appendChar2('[');
        appendPath(ret);
        ret.appendChar2(']');
        return ret.toString();
    }

    @Override
    public ConfigElement resolve(NormalizingRule rule)
    {
        return copyWith(rule);
    }
}
