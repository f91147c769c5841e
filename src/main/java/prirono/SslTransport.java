/*
 * Wraps an inner route so that connections and listeners over it run SSL. Outgoing connections
 * always get the JDK's default SSLContext. Listeners get an accepting context from the context
 * factory for this route. In both cases a failed lookup is logged and a null context is passed on.
 * Equality and hashing rest on the inner route and the two alias strings, and copies are made only
 * when normalization changes something.
 */
package prirono;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.collect.util.PooledLinkedList;
import prirono.util.AbstractTextAppender;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

/**
 * Route that runs SSL over an inner route. Listeners take their key and trust entries from the
 * context factory by alias; connections use the JDK's default SSL context.
 */
public final class SslTransport extends ComponentRoute {
    /**
     * The inner route that SSL runs over; depth, parent, XML and text form are all derived from
     * it.
     */
    public final ComponentRoute inner;
    /**
     * Both aliases may be null, and createXml then leaves out the matching attribute.
     */
    public final String keyAlias;
    public final String trustAliases;
    private final SSLContextFactory contexts;

    public SslTransport(final ComponentRoute inner, final String keyAlias, final String trustAliases,
            final SSLContextFactory contexts) {
        this(inner, keyAlias, trustAliases, contexts, null);
    }

    private SslTransport(final ComponentRoute inner, final String keyAlias, final String trustAliases,
            final SSLContextFactory contexts, final MapCollection items) {
        super(items);
        this.inner = inner;
        this.keyAlias = keyAlias;
        this.trustAliases = trustAliases;
        this.contexts = contexts;
    }

    @Override
    public Connection2 openWith(final NetContext na, final ConnectionOptions opts, final OctoBuffer meta) {
        SSLContext context;
        try {
            context = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            // SslStartConnection shuts down with 40110 on a null context.
            Logger.logLevel((Object) ("No default SSL context: " + e.getMessage()), 12, "OctoSSLCf");
            context = null;
        }
        return new SslStartConnection(na, this, opts, meta, context);
    }

    @Override
    public ListenerHandler openSocket(final NetContext na) {
        SSLContext context;
        try {
            // With no factory the context is null, just as after a failed lookup.
            context = contexts == null ? null : contexts.getAcceptingSSLContext(this);
        } catch (IOException e) {
            // SslListener shuts down with 40110 on a null context.
            Logger.logLevel((Object) ("SSL context for " + this + " failed: " + e.getMessage()), 12, "OctoSSLCf");
            context = null;
        }
        return new SslListener(na, this, context);
    }

    @Override
    public ComponentRoute copyWith(final NormalizingRule map) {
        final ComponentRoute newInner = map.apply(inner);
        final MapCollection newProps = map.normalize(this);
        // Identity comparisons: when neither the inner route nor the attributes were replaced by
        // the rule, this same instance is returned instead of a copy.
        return (newInner != inner || newProps != attributes)
                ? new SslTransport(newInner, keyAlias, trustAliases, contexts, newProps) : this;
    }

    @Override
    public ConfigElement getParent() {
        return inner;
    }

    @Override
    protected XmlNode createXml(final HashMap att) {
        if (keyAlias != null) att.put("key", keyAlias);
        if (trustAliases != null) att.put("trust", trustAliases);
        final PooledLinkedList items = new PooledLinkedList();
        items.add(inner.toXml2());
        return new XmlNode("ssl", att, items);
    }

    @Override
    public int getDepth() {
        // Each SSL layer adds one, so SSL over a plain route of depth 1 has depth 2.
        return inner.getDepth() + 1;
    }

    @Override
    protected boolean matches(final Object o) {
        if (!(o instanceof SslTransport)) return false;
        final SslTransport other = (SslTransport) o;
        // String.valueOf turns a null alias into "null", so two null aliases compare equal without
        // a null check.
        return inner.equals(other.inner) && String.valueOf(keyAlias).equals(String.valueOf(other.keyAlias))
                && String.valueOf(trustAliases).equals(String.valueOf(other.trustAliases));
    }

    @Override
    public int hashCode() {
        // trustAliases is left out of the hash, which stays consistent with matches because
        // objects that match also share inner and keyAlias.
        return inner.hashCode() + 31 * String.valueOf(keyAlias).hashCode();
    }

    @Override
    public AbstractTextAppender copyTo(final AbstractTextAppender appender) {
        // The inner route's text comes first and "(ssl)" is appended after it.
        return inner.copyTo(appender).appendString("(ssl)");
    }
}
