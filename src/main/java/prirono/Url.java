/*
 * Parses and holds a URL as scheme, host, port and ParsedUri path; attribute lookups delegate to
 * the path. The parsing constructor makes the scheme optional, defaulting to http. Schemes with no
 * default port ("file", "dir") skip the authority and get port -1. Equality ignores case in scheme
 * and host.
 */
package prirono;

import prirono.util.ChainedException;
import prirono.util.CharsetUtil;
import prirono.util.NamedSource;
import prirono.util.xml.AttributeHolder;

public final class Url implements AttributeHolder {
	
	private String scheme = "";
	private String host = "";
	private int port = 0;
	private final ParsedUri path;
	
	public int getDefaultPort() {
		int defaultPort;
		// Comparing with == works because every assignment to scheme stores an interned or literal
		// string.
		if (scheme == "http") {
			defaultPort = 80;
		} else if (scheme == "https") {
			defaultPort = 443;
		} else if (scheme == "file" || scheme == "dir") {
			defaultPort = -1; 
		} else if (scheme.startsWith("rtmp")) {
			defaultPort = 1935;
		} else if (scheme == "rtsp") {
			defaultPort = 554;
		} else {
			defaultPort = 80;
		}
		
		return defaultPort;
	}
	
	public Url(String uri, boolean isSchemeRequired) throws ChainedException {
		if (uri == null) {
			throw new ChainedException("Null is not a valid url");
		}
		// Null and spaces are rejected before parsing starts.
		if (uri.indexOf(' ') != -1) {
			throw new ChainedException("Urls cannot contain spaces (use %20) '" + uri + "'");
		}
		int defaultPort;
		int schemeEnd = uri.indexOf("://");
		int pos;
		// Without "://", parsing starts at index 0 with scheme http, unless a scheme is required,
		// in which case it throws.
		if (schemeEnd < 0) {
			if (isSchemeRequired) {
				throw new ChainedException("Not a strictly valid url \"" + uri + "\"");
			}
			this.scheme = "http";
			defaultPort = 80;
			pos = 0;
		} else {
			scheme = CharsetUtil.toLowerCase(uri.substring(0, schemeEnd)).intern();
			defaultPort = getDefaultPort();
			pos = schemeEnd + 3;
		}
		int hostAndPortEnd = pos;
		if (defaultPort != -1) {
			hostAndPortEnd = uri.indexOf('/', pos);
			int authBegin = pos;
			while (hostAndPortEnd == authBegin) {
				authBegin++;
				hostAndPortEnd = uri.indexOf('/', authBegin);
			}
			int queryPos = uri.indexOf('?', authBegin);
			if (queryPos != -1 && (hostAndPortEnd < 0 || queryPos < hostAndPortEnd)) {
				hostAndPortEnd = queryPos;
			}
			// With no slash or query, the authority runs to the end and the path is an empty
			// ParsedUri.
			if (hostAndPortEnd<0) {
				hostAndPortEnd = uri.length();
			}
			String hostAndPortStr = uri.substring(authBegin, hostAndPortEnd);
			HostPort	hostAndPort = new HostPort(defaultPort, hostAndPortStr);
			this.host = hostAndPort.getHost();
			this.port = hostAndPort.getPort();
		} else {
			this.port  = -1;
		}
		if (hostAndPortEnd==uri.length()) {
			this.path = new ParsedUri();
		} else {
			this.path = new ParsedUri(uri.substring(hostAndPortEnd));
		}
	}

	public Url(String scheme, HostPort authority, ParsedUri path) {
		this(scheme, authority.getHost(), authority.getPort(), path);
	}
	

	public Url(String scheme, String host, int port, ParsedUri path) {
		Assert.checkAssertion(scheme != null && host != null);
		this.scheme = CharsetUtil.toLowerCase(scheme).intern();
		// This constructor and setHost pass the host through HostPort.bracketIpv6, while the
		// parsing constructor takes it from HostPort.
		this.host = HostPort.bracketIpv6(host);
		this.port = port;
		// Wraps the given path in a new ParsedUri instead of keeping the caller's object.
		this.path = new ParsedUri(path);
	}
	
	public Url(String url) throws ChainedException {
		this(url, false);
	}
	
	@Override
	public boolean hasAttribute(String key) {
		return path.hasAttribute(key);
	}

	@Override
	public String getAttribute(String key) throws ChainedException {
		return path.getAttribute(key);
	}

	@Override
	public String toString() {
		String schemeStr = scheme.length() == 0 ? "/" : scheme + "://";
		String hostPort = getHostAndPort();
		String pathStr = path.toString();
		if (pathStr.length() == 0 || pathStr.charAt(0) != '/') {
			return schemeStr + hostPort + "/" + pathStr;
		} else {
			return schemeStr + hostPort + pathStr;
		}
	}

	public Url(Url url, ParsedUri path) {
		this.scheme = url.scheme;
		this.host = url.host;
		this.port = url.port;
		this.path = new ParsedUri(path);
	}
	
	public Url(Url url) {
		this(url, url.path);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof Url) {
			Url otherUri = (Url)other;
			// Port must match exactly, scheme and host ignore case, and paths are compared with
			// equals.
			return port==otherUri.port && scheme.equalsIgnoreCase(otherUri.scheme) && host.equalsIgnoreCase(otherUri.host) && path.equals(otherUri.path); 
		}
		return false;
	}
	
	public HostPort getAuthority() {
		return new HostPort(host, port);
	}
	
	@Override
	public String getAttributeOrDefault(String key, String defaultValue) {
		return path.getAttributeOrDefault(key, defaultValue);
	}

	public String getHostAndPort() {
		String schemeStr;
		// The port is left out when it equals the scheme's default: https on 443 gives "h", and on
		// 8443 gives "h:8443".
		if (port == getDefaultPort()) {
			schemeStr = host;
		} else {
			
			schemeStr = host + ":" + port;
		}
		return schemeStr;
	}
	
	@Override
	public int hashCode() {
		// The host is lowercased, so hosts differing only in case hash alike, as equals requires.
		return scheme.hashCode() + CharsetUtil.toLowerCase(host).hashCode() + port + path.hashCode();
	}

	public String getHost() {
		return host;
	}
	
	public String getPath() {
		return path.getPath();
	}


	public void setHost(String host) {
		this.host = HostPort.bracketIpv6(host);
	}
	
	@Override
	public NamedSource getAttributeNode(String key) {
		return null;
	}
	
}
