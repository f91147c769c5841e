package prirono;

import prirono.platform.Platform;
import prirono.platform.PlatformApi;
import prirono.util.CharArray;

/**
 * Represents a set of options used in connecting a node to another.
 * Options may be nested.<p>
 *
 * The options are immutable.
 */
public final class ConnectionOptions {
    /**
     * Non-null only for a branch; a branch keeps the default flags, and only its children matter.
     */
    final ConnectionOptions[] children;

    /** There's no intermediate proxy in this connection */
    public static final ConnectionOptions DIRECT = new ConnectionOptions(null);

    public final boolean pureTcp;

    public final boolean http10;
    public final boolean http11;
    public final boolean delayAllowed;
    public final boolean proxyTunnel;
    public final boolean httpProxy;
    public final PlatformApi auth;
    public final EndPoint proxyInfo;
    public final TcpEndpoint local;

    /** Creates DIRECT, or a branch over the given children */
    ConnectionOptions(ConnectionOptions[] children) {
        // Every instance built here allows all transports and has no proxy. DIRECT is the instance
        // built with null children.
        this.pureTcp = true;
        this.http10 = true;
        this.http11 = true;
        this.delayAllowed = true;
        this.proxyTunnel = false;
        this.httpProxy = false;
        this.auth = null;
        this.proxyInfo = null;
        this.local = null;

        this.children = children;
    }


    @Override
    public String toString() {
        if (this == DIRECT) {
            return "direct";
        }

        CharArray buf = new CharArray();

        if (children != null) {
            for (ConnectionOptions child : children) {
                buf.appendChar2(buf.isEmpty() ? '[' : ',').appendObject(child);
            }
            return buf.appendChar2(']').toString();
        }

        if (pureTcp) {
            buf.appendString("/pureTcp");
        }

        if (http10) {
            buf.appendString("/http10");
        }

        if (http11) {
            buf.appendString("/http11");
        }

        if (!delayAllowed) {
            buf.appendString("/delay");
        }

        if (auth != null) {
            buf.appendString("/auth");
        }

        if (proxyTunnel) {
            buf.appendString("/proxytunnel:" + proxyInfo);
        }

        if (httpProxy) {
            buf.appendString("/httpproxy:" + proxyInfo);
        }

        if (local != null) {
            buf.appendString("/local:" + local);
        }

        // Each flag adds a leading slash that substring drops; no flags gives "noconnection".
        // "/delay" marks that delay is not allowed.
        return buf.length() == 0 ? "noconnection" : buf.toString().substring(1);
    }


    /**
     * A connection option with the specified flags. A proxy connection
     * requires <code>proxyInfo</code>.
     */
    public ConnectionOptions(boolean pureTcp, boolean http10, boolean http11,
            boolean delayAllowed, boolean proxyTunnel, boolean proxyHttp,
            boolean needsAuthenticate, EndPoint proxyInfo) {
        this.pureTcp = pureTcp;
        this.http10 = http10;
        this.http11 = http11;
        this.delayAllowed = delayAllowed;
        this.proxyTunnel = proxyTunnel;
        this.httpProxy = proxyHttp;
        // Keeps the current platform as authenticator; getCost adds 25 for it.
        this.auth = needsAuthenticate ? Platform.get() : null;
        this.proxyInfo = proxyInfo;
        this.local = null;
        this.children = null;

        // A tunnel or HTTP proxy without proxyInfo fails the assertion.
        Assert.checkAssertion(!usesProxy() || proxyInfo != null);
    }


    /**
     * Returns the cost of this connection; for a branch, the lowest cost
     * among its children.
     */
    public int getCost() {
        if (children != null) {
            // 9999 is the result when every child is null. The loop stops early at 0, since no
            // cost is lower.
            int c = 9999;

            for (ConnectionOptions co : children) {
                if (co != null) {
                    c = Math.min(c, co.getCost());

                    if (c == 0) {
                        return c;
                    }
                }
            }

            return c;
        }

        int c = 0;

        // A tunnel takes precedence when both proxy flags are set. It costs 20, an HTTP proxy 50
        // or 75 with authentication, and direct 0.
        if (proxyTunnel) {
            c += 20;
        }
        else if (httpProxy) {
            c += auth != null ? 75 : 50;
        }

        return c;
    }


    /**
     * Replicates this connection options to an array of the apropriate length.<p>
     *
     * Before:<pre>
     *  <b>this:</b> DIRECT OR a branch
     *  <b>length:</b> must match existing children, if any<br>
     * After:<pre>
     *  <b>out:</b> A new leaf array or the existing (branch) child array
     */
    public final ConnectionOptions[] replicate(int length) {
        ConnectionOptions[] out;

        if (children != null) {
            Assert.checkAssertion(length == children.length);

            // The branch's own children array is returned, not a copy.
            out = children;
        }
        else {
            Assert.checkAssertion(this == DIRECT);
            out = new ConnectionOptions[length];

            for (int i = 0; i < length; i++) {
                out[i] = this;
            }
        }

        return out;
    }


    public boolean usesProxy() {
        return proxyTunnel || httpProxy;
    }
}
