package prirono;

import prirono.util.ChainedException;
import prirono.util.CharsetUtil;

public class Address {
    Address next;
    final String scheme;
    final String host;
    final String path;
    final int hash;
    ComponentRoute route;

    /**
     * Schemed addresses hash scheme, host and path, and route-only ones hash route and path. The
     * header-only constructor has no route, so it hashes the path alone instead of calling this.
     */
    private int computeHash() {
        return (this.scheme != null) ? (this.scheme.hashCode() + this.host.hashCode() + this.path.hashCode() * 17) : (this.route.hashCode() + this.path.hashCode() * 65);
    }

    Address(final HttpAddress uri, final HttpRequestHeader header) {
        // A proxied address is always plain HTTP to the named host, with a route to port 80 on
        // that host.
        if (uri.isProxied()) {
            this.scheme = "http://";
            this.host = uri.host;
            try {
                final EndPoint address = new EndPoint(new HostPort(80, this.host));
                this.route = new TcpEndpoint(address);
            } catch (ChainedException e) {
                // the route stays unset when the host cannot be parsed
            }
        } else {
            // Otherwise scheme and host follow the transport the address came through: a bare TCP
            // endpoint gives http, TLS directly over TCP gives https, and anything else leaves
            // only the route.
            this.route = uri.parent;
            if (this.route instanceof TcpEndpoint) {
                this.scheme = "http://";
                if (uri.host != null) {
                    this.host = uri.host;
                } else {
                    final EndPoint address = ((TcpEndpoint) this.route).address;
                    // With no explicit host, the endpoint supplies one, and the port is dropped
                    // only when it is the scheme's default. For example, port 80 gives just the
                    // host literal, while port 8080 uses the endpoint's full string form.
                    if (address.getPort() == 80) {
                        this.host = address.getAddress().toHostLiteral();
                    } else {
                        this.host = address.toString();
                    }
                }
            } else if (this.route instanceof SslTransport && ((SslTransport) this.route).inner instanceof TcpEndpoint) {
                this.scheme = "https://";
                if (uri.host != null) {
                    this.host = uri.host;
                } else {
                    final EndPoint address = ((TcpEndpoint) ((SslTransport) this.route).inner).address;
                    if (address.getPort() == 443) {
                        this.host = address.getAddress().toHostLiteral();
                    } else {
                        this.host = address.toString();
                    }
                }
            } else {
                this.scheme = null;
                this.host = null;
            }
        }
        // The HttpAddress path acts as a prefix to the request header's path.
        this.path = new StringBuilder(String.valueOf(uri.path)).append(header.getPath()).toString();
        this.hash = this.computeHash();
    }

    Address(final HttpRequestHeader header) {
        this.scheme = null;
        // No route is set and the host comes from the Host header, so computeHash cannot be used
        // here.
        this.path = header.getPath();
        this.host = header.getHeader(HeaderName.HOST);
        this.route = null;
        this.hash = this.path.hashCode();
    }

    Address(final String location) throws ChainedException {
        if (location == null) {
            throw new ChainedException("No location given");
        }
        if (location.startsWith("http://")) {
            this.scheme = "http://";
        } else {
            if (!location.startsWith("https://")) {
                throw new ChainedException("Cannot parse \"" + location + "\" as URL");
            }
            this.scheme = "https://";
        }
        int index = location.indexOf(47, this.scheme.length());
        if (index == -1) {
            index = location.length();
        }
        this.host = location.substring(this.scheme.length(), index).intern();
        this.path = location.substring(index);
        this.hash = this.computeHash();
    }

    final HostPort toXml() throws ChainedException {
        HostPort params;
        // The port comes from the scheme, 80 or 443. Route-only addresses have no host name and
        // are rejected.
        if (this.scheme == "http://") {
            params = new HostPort(80, this.host);
        } else {
            if (this.scheme != "https://") {
                throw new ChainedException("cannot express " + this.route + " as hostname:port");
            }
            params = new HostPort(443, this.host);
        }
        return params;
    }

    @Override
    public final String toString() {
        // Gives the absolute URL when a scheme is set, otherwise the route's description followed
        // by the path, or the path alone when there is no route.
        return (this.scheme != null) ? (this.scheme + this.host + this.path) : ((this.route == null) ? this.path : (this.route.toDescription() + this.path));
    }

    /**
     * Uses the same three forms as toString, preceded by prefix, label and a space.
     */
    final String describeWith(final String prefix, final String label) {
        return (this.scheme != null) ? (prefix + label + " " + this.scheme + this.host + this.path) : ((this.route == null) ? (prefix + label + " " + this.path) : (prefix + label + " " + this.route.toDescription() + this.path));
    }

    @Override
    public final boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof Address) {
            final Address other = (Address) o;
            // The cheap hash and scheme checks run before the string comparison. Without a scheme
            // the host is never compared, so header-built addresses with the same path but
            // different Host headers are equal.
            if (this.hash == other.hash && this.scheme == other.scheme && this.path.equals(other.path)) {
                result = ((this.scheme == null) ? CharsetUtil.objectsEqual(this.route, other.route) : this.host.equals(other.host));
            }
        }
        return result;
    }

    final boolean describe() {
        // True only for addresses with neither a scheme nor a route, such as those built from a
        // bare request header.
        return this.route == null && this.scheme == null;
    }
}
