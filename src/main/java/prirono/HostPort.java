/*
 * Immutable host and port pair that parses host:port text, including bracketed IPv6 hosts, and
 * formats itself back as host:port. equals and hashCode both use host and port, so instances work
 * as map keys.
 */
package prirono;

import prirono.util.AbstractTextAppender;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;

/**
 * Hostname/port combo, suitable for use in URL's
 */

public final class HostPort implements Marker4, prirono.util.TextAppender {
	
	private final String host;
	
	private final int port;

	/**
	 * Accepts host:port, [v6]:port, or a bare host when port is non-negative; the brackets stay in
	 * the stored host, so [::1]:80 gives host [::1] and port 80. Unbracketed text with two colons,
	 * a missing ], or text after ] other than : throws.
	 */
	public HostPort(int port, String host) throws ChainedException {
		int colon = -1;
		if (host.startsWith("[")) {
			colon = host.indexOf(']');
			if (colon < 0)
				throw new ChainedException(
						"No matching ] found in hostnamePort: " + host);
			else if (colon == host.length() - 1)
				colon = -1;
			else if (host.charAt(colon + 1) == ':')
				colon++;
			else
				throw new ChainedException(
						"Must have : after ] in hostnamePort: " + host);
		} else {
			colon = host.lastIndexOf(':');
			if (colon > 0 && colon != host.indexOf(':')) {
				throw new ChainedException(
						"Hostname without [] must not contain ':': " + host);
			}
		}
		if (colon < 0) {
			if (port >= 0) {
				this.host = host;
				this.port = port;
			} else {
				throw new ChainedException("No colon found hostnamePort: "
						+ host);
			}
		} else {
			this.port = ConfigParser.parseInt(host.substring(colon + 1));
			// The char cast keeps the low 16 bits, so only 0 to 65535 pass; 70000 becomes 4464 and
			// is rejected.
			if (this.port != ((char) this.port))
				throw new ChainedException("Port " + this.port
						+ " does not fit in 16 bits");
			this.host = host.substring(0, colon);
		}
	}

	@Override
	public boolean equals(final Object obj) {
		return (!(obj instanceof HostPort)) ? false : (host.equals(
				((HostPort) obj).host)
				&& port == ((HostPort) obj).port);
	}

	@Override
	public AbstractTextAppender copyTo(AbstractTextAppender buffer) {
		return buffer.appendNullable(this.host).appendChar(':').appendInt(
				this.port);
	}

	@Override
	public int hashCode() {
		return host.hashCode() + port;
	}

	public String getHost() {
		return host;
	}
	
	public static String bracketIpv6(String hostname) {
		//
		// Sign of ipv6 is using brackets
		//
		if (!hostname.startsWith("[")) {
			if (hostname.indexOf(':') >= 0) {
				hostname = "[" + hostname + "]";
			}
		}
		return hostname;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}

	public HostPort(final String hostnamePort) throws ChainedException {
		this(-1, hostnamePort);
	}

	/**
	 * Unlike the parsing constructors, this one does no checks; it only brackets a host that
	 * contains a colon.
	 */
	public HostPort(final String host, final int port) {
		this.host = bracketIpv6(host);
		this.port = port;
	}

	public int getPort() {
		return this.port;
	}
}
