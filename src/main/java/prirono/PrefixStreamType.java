/*
 * Route that wraps an inner ComponentRoute and tags its streams with an int prefix. Connecting
 * prepends the prefix as a short to the header, delegates to the inner route and wraps the result
 * in a RelayConnector when the SYMMETRIC attribute is present. Listening registers a
 * PrefixedStreamHandler for the prefix with PrefixDispatcher and wraps it in the IP filter. The
 * value 99999 is special: it is kept untruncated and makes usesTls true.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.collect.util.SingleEntryMap;
import prirono.util.AbstractTextAppender;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

public final class PrefixStreamType
extends ComponentRoute {

    public final ComponentRoute inner;

    public final int prefix;

    public PrefixStreamType(final int prefix,final ComponentRoute to) {
        this(prefix,to,false);
    }
    public PrefixStreamType(final int refix,final ComponentRoute to,final boolean symmetric) {
        // The symmetric choice is kept only as a SYMMETRIC entry in the attribute map, which
        // isMarked reads later.
        super(symmetric?(MapCollection)new SingleEntryMap(PropertyKey.SYMMETRIC,Boolean.TRUE):null);
        this.inner=to;
        // 99999 is kept as is; any other prefix is truncated to 16 bits
        if (refix!=99999) {
            // A short cast keeps the low 16 bits as a signed value, so for example 65535 becomes
            // -1 and 70000 becomes 4464.
            this.prefix=(short)refix;
        }
        else {
            this.prefix=refix;
        }
    }

    public boolean isMarked() {
        return attributes.containsKey(PropertyKey.SYMMETRIC);
    }


    /**
     * Used by rebind and openSocket; it takes an attribute map as given instead of building one
     * from a flag.
     */
    private PrefixStreamType(final ComponentRoute to,final int prefix,final MapCollection copyMap) {
        super(copyMap);
        this.inner=to;
        this.prefix=prefix;
    }

    public ConfigElement getParent() {
        return inner;
    }

    public int getDepth() {
        return inner.getDepth()+2;
    }

    public Connection2 openWith(
        final NetContext c,
        final ConnectionOptions o,
        OctoBuffer header
    ) {
        if (c.owner.config.logEnabled) {
            Logger.logLevel("Connect: "+this,15,"socksys");
        }
        // A null header gets a fresh buffer; if the inner route is also a PrefixStreamType it
        // prepends its own prefix in turn, so the inner prefix ends up in front of this one.
        if (header==null) {
            header=new OctoBuffer();
        }
        header.prependShort(prefix);
        final Connection2 ret=inner.openWith(c,o,header);
        ret.setRoute(this);
        // The route is set on the inner connection before any RelayConnector wrapping.
        return isMarked()?new RelayConnector(ret,this):ret;
    }

    public ListenerHandler openSocket(final NetContext c) {
        if (c.owner.config.logEnabled) {
            Logger.logLevel("Listen: "+this,15,"socksys");
        }
        final int[] prefixes=new int[]{prefix};
        PrefixedStreamHandler h=new PrefixedStreamHandler(this,c,this,prefixes);
        PrefixDispatcher.register(c,inner,prefixes,h);
        // For prefix 99999 on an inner route without TLS, the handler gets a new route built from
        // prefixes[0] as it stands after register, sharing this route's attributes.
        if (prefix==99999 && !inner.usesTls()) {
            h.setRoute(new PrefixStreamType(inner,prefixes[0],attributes));
        }
        return IpFilteredStream.wrapWithFilter(this,h);
    }

    
    public ComponentRoute copyWith(final NormalizingRule r) {
        return rebind(r);
    }

    
    public PrefixStreamType rebind(final NormalizingRule r) {
        final ComponentRoute to=r.apply(inner);
        final MapCollection map=r.normalize(this);
        // Both the inner route and the attribute map are compared by identity, and this instance
        // is returned unchanged when neither differs.
        return (to!=inner || map!=attributes)?new PrefixStreamType(to,prefix,map):this;
    }

    
    protected XmlNode createXml(HashMap elements) {
        final XmlNode ret=new XmlNode("prefixstream",elements);
        // The prefix is stored as a decimal string, and the inner route then writes its own XML
        // into the same node.
        elements.put("prefix",Integer.toString(prefix));
        inner.writeXml(this,ret);
        return ret;
    }

    private static final int anti_collision = 0x33fb5c76;
    public int hashCode() {
        // Example: inner hash 10 and prefix 3 give (10+384)^0x33fb5c76 = 0x33fb5dfc.
        return (inner.hashCode()+
        (prefix<<7))^anti_collision;
    }

    public boolean matches(Object o) {
        boolean ret = false;
        if (o instanceof PrefixStreamType) {
            final PrefixStreamType ps = (PrefixStreamType) o;
            // Only the prefix and the inner route are compared; the SYMMETRIC mark plays no part
            // in matching.
            ret = prefix == ps.prefix && inner.equals(ps.inner);
        }
        return ret;
    }

    public AbstractTextAppender copyTo(AbstractTextAppender b) {
        // The text is the inner route's text followed by the prefix in brackets, with @ before the
        // closing bracket when marked, for example "[5@]".
        inner.copyTo(b).appendChar('[').appendInt(prefix);
        if (isMarked()) {
            b.appendChar('@');
        }
        return b.appendChar(']');
    }

    public boolean usesTls() {
        // 99999 counts as TLS on its own; any other prefix uses the inner route's answer.
        return prefix == 99999 ||
                inner.usesTls();
    }
}
