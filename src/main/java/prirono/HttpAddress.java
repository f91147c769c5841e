/*
 * Describes an HTTP endpoint as a parent route plus a normalized root path, an optional host and a
 * nodelay mode, and opens, listens on or connects to it. The public constructors normalize path
 * and host, while copyWith and withPath derive new instances that keep host and nodelay mode. The
 * open methods rewrite the request path to ASCII, ask the context's proxy for a stream or session,
 * and fall back to a plain channel. connect chooses among an HTTP proxy (optionally
 * authenticated), a proxy tunnel, a factory connection, a DNS lookup or the parent route, and
 * serializes the request with prepareRequest, which restores the header afterwards.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlNode;

/**
 * An HTTP address: a parent address (for instance a tcp address), a path and
 * a set of configuration attributes.
 */

public final class HttpAddress
  extends ConfigElement {

  /**
   * The root path of this target.
   */
  public final String path;


  /**
   * Used for the Host header and, when proxied, in request targets and text form; an empty string
   * is stored as null.
   */
  public final String host;


  /**
   * Route this address sits on; a TcpEndpoint parent with a host and TLS makes the address
   * proxied.
   */
  public final ComponentRoute parent;
  /**
   * createXml writes 16 as read, 32 as write and 48 as both; 0 writes nothing and any other value
   * is only logged.
   */
  public final int nodelayMode;


  public HttpAddress(ComponentRoute parent, String path, String host) {
    this(parent, path, host, 0);
  }

  /**
   * Writes root, optional host and nodelay attributes; the parent adds its own XML only when the
   * address is not proxied.
   */
  @Override
  protected XmlNode createXml(HashMap map) {
    XmlNode node = new XmlNode("http", map);
    node.setAttribute("root", path);
    if(host != null) {
      node.setAttribute("host", host);
    }
    switch(nodelayMode) {
      case 0:break;
      case 16:
        node.setAttribute("nodelay", "read");
        break;
      case 32:
        node.setAttribute("nodelay", "write");
        break;
      case 48:
        node.setAttribute("nodelay", "both");
        break;
      default:Logger.logLevel("Strange requirements in XML-formatting of HTTP address: " + nodelayMode, 5, "socksys");
    }
    if(!isProxied()) {
      parent.writeXml(this, node);
    }
    return node;
  }


  /**
   * Creates a socket-address from the parsed host and port.
   * Falls back to EndPoint.ANY_V4 if the host cannot be parsed.
   */
  private static EndPoint fromParsed(HostPort hostPort) {
    EndPoint endPoint;
    try {
      IpAddress2 address = new IpAddress2(hostPort.getHost());
      endPoint = new EndPoint(address, hostPort.getPort());
    } catch(prirono.util.ChainedException e) {
      endPoint = EndPoint.ANY_V4;
    }
    return endPoint;
  }

  /**
   * Creates an address from the path and a parsed host and port.
   */

  public HttpAddress(String path, HostPort hostPort) {
    // The parsed end point becomes the parent route and the text of hostPort becomes the host.
    this(fromParsed(hostPort), path, hostPort.toString());
  }

  public HttpAddress(ComponentRoute parent, String path, String host, int nodelayMode) {
    super(null);
    // Example: "api//" loses both trailing slashes and becomes "/api"; "?" and ":" stay as they
    // are; "/" trims to the empty path, and null also gives "".
    if(path != null) {
      // Strip trailing '/' and make the path rooted
      while(path.endsWith("/")) {
        path = prirono.util.CharsetUtil.trimLastChar(path);
      }
      if(path.length() > 0 && !path.startsWith("/")
         && !path.equals("?") && !path.equals(":")) {
        path = "/" + path;
      }

    } else {
      path = "";
    }
    // An empty host is treated the same as no host.
    if(host != null && host.length() == 0) {
      host = null;
    }
    this.parent = parent;
    this.path = path;
    this.host = host;
    this.nodelayMode = nodelayMode;
  }


  public HttpAddress(EndPoint endPoint, String path, String host, int nodelayMode) {
    this(new TcpEndpoint(endPoint), path, host, nodelayMode);
  }

  public HttpAddress(EndPoint endPoint, String path, String host) {
    this(new TcpEndpoint(endPoint), path, host);
  }

  public HttpAddress(String path, String host) {
    this(EndPoint.ANY_V4, path, host);
  }


  /**
   * The connection options come from the context's proxy configuration for this address.
   */
  public SocketProvider openStream(SyncTSComponent component, HttpRequestHeader header) {
    final NetContext context = component.getClockTimer();
    ProxyConfig resolver = context.getProxyConfig();
    return openStream(context, resolver.routeFor(this), header);
  }

  /**
   * @param options If this is non-null, the connector is asked first;
   * otherwise a plain channel is created.
   */
  public SocketProvider openStream(NetContext context, ConnectionOptions options, HttpRequestHeader header) {
    normalizePath(header);
    if(options != null) {
      SocketProvider stream = (SocketProvider) context.owner.proxy.createStream(context, this, options, header);
      if(stream != null) {
        return stream;
      }
    }
    // Reached when there are no options or the proxy returned no stream.
    return SocketProvider.createChannel(context, this, options, header);
  }

  public AbstractSession openSession(SyncTSComponent component, HttpRequestHeader header) {
    final NetContext context = component.getClockTimer();
    ProxyConfig resolver = context.getProxyConfig();
    return openSession(context, resolver.routeFor(this), header);
  }


  public AbstractSession openSession(NetContext context, ConnectionOptions options, HttpRequestHeader header) {
    normalizePath(header);
    if(options != null) {
      AbstractSession session = context.owner.proxy.createTransport(context, this, options, header);
      if(session != null) {
        return session;
      }
    }
    // Without a session from the proxy, a stream is wrapped; openStream normalizes the header path
    // a second time, which leaves an already ASCII path unchanged.
    return new ResponseBodyStream(openStream(context, options, header));
  }


  private void normalizePath(HttpRequestHeader header) {
    // An empty POST only produces a warning unless ALLOW_EMPTY_POST is set; the request still goes
    // out.
    if(header.isPost() && header.getBodyStream().isEmpty()
       && getAttribute(PropertyKey.ALLOW_EMPTY_POST) == null) {
      Logger.logFull(header, "POST with empty body does not work robustly!", 5, "socksys");
    }

    String requestPath = header.getPath();
    String asciiPath = prirono.util.UrlEscaper.INSTANCE.asciiForm(requestPath);
    // Reference comparison: the header is rewritten only when asciiForm returned a different
    // String object.
    if(requestPath != asciiPath) {
      Logger.logLevel("Request URL " + requestPath + " is not ASCII, " +
                "correcting to " + asciiPath, 5, "socksys");
      header.setPath(asciiPath);
    }
  }
  /**
   * Prefixes the request path with this address's path, and with the
   * scheme and host if absolute.
   */
  void setRequestTarget(boolean absolute, HttpRequestHeader header, String requestPath) {
    prirono.util.CharArray text = new prirono.util.CharArray();
    if(absolute) {
      text.appendString("http://");
      if(isProxied()) {
        text.appendString(host);
      } else {
        text.appendString(parent.getAddress().toString());
      }
    }
    text.appendString(path);// Note - may be empty
    text.appendString(requestPath);
    String newPath = text.toString();

    header.setPath(newPath);
  }

  /**
   * True only for a TcpEndpoint parent with a non-null host that uses TLS; such addresses use the
   * host instead of the parent address in targets and text form, and skip the parent's XML.
   */
  public boolean isProxied() {
    return parent instanceof TcpEndpoint 
           && host != null
           && parent.usesTls();
  }


  public ProxyListener listen(NetContext context) {
    if(context.owner.config.logEnabled) {
      Logger.logLevel("Listen: " + this, 15, "socksys");
    }

    // The FILTER attribute is passed as the address matcher and is null when unset.
    return HttpDispatcher.bind(context, this, (AddressMatcher)getAttribute(PropertyKey.FILTER));
  }


  public ProxyListener listen(NetContext context, NamedLookup lookup) {
    final ProxyListener listener = listen(context);
    // The listener from listen is also given the lookup through onProxy.
    listener.onProxy(lookup);
    return listener;
  }

  public DigestHandler connect(NetContext context, ConnectionOptions options,
                               HttpRequestHeader header) {
    Assert.requireNonNull(header);
    if(context.owner.config.logEnabled) {
      Logger.logLevel("Connect: " + this + " with " + options,
                      15, "socksys");
    }
    // The handler is returned at once; results arrive later through the failures and completions
    // attached to it below.
    final DigestHandler attempt = new DigestHandler(context, this);
    // Without options the attempt fails immediately with 40027.
    if(options == null) {
      attempt.fail(40027);
    } else if(parent instanceof TcpEndpoint && options.httpProxy) {

      // HTTP proxy: the request goes directly to options.proxyInfo and is serialized with options,
      // so its target is absolute; with auth, HttpAuthConnect runs the handshake over a direct
      // connection.
      TcpEndpoint proxyRoute = new TcpEndpoint(options.proxyInfo);
      final prirono.util.OctoBuffer buffer = prepareRequest(context.component, options, header);
      if(options.auth != null) {
        HttpAuthConnect hc = new HttpAuthConnect(this, context, proxyRoute.open(context, ConnectionOptions.DIRECT), options, buffer, header, attempt);
        hc.start();
      } else {
        connectVia(attempt, proxyRoute, ConnectionOptions.DIRECT, buffer);
      }

    } else {

      // These branches serialize with null options, so the request target stays relative.
      final prirono.util.OctoBuffer buffer = prepareRequest(context.component, null, header);

      if(isProxied()) {
        HostPort hostPort;
        try {
          hostPort = new HostPort(80, host);
        } catch(prirono.util.ChainedException e) {
          // An unparsable host is logged and fails the attempt with 40037 before anything is
          // opened.
          Logger.logFull(e, "Problems parsing hostname \"" + host + "\" " +
                            "for resolution", 12, "socksys");
          attempt.fail(40037);
          return attempt;
        }

        // Proxied: tunnel through the parent when proxyTunnel is set; otherwise try the factory,
        // and resolve the host by DNS when the factory yields nothing.
        if(options.proxyTunnel) {
          attachResult(attempt, TcpEndpoint.openProxyTunnel(context, parent, hostPort.toString(), options, buffer));

        } else {
          Connection2 request = context.owner.factory.connect(context, hostPort, buffer);
          if(request != null) {
            attachResult(attempt, request);
          } else {
            prirono.syncexec2.DnsLookup lookup = new prirono.syncexec2.DnsLookup(context.component, hostPort);
            // The lookup's stop task is attached to the attempt before the lookup starts, and
            // ConnectTask7 continues the connect once the lookup completes.
            attempt.addCompletion(prirono.util.TaskFactory.createRegistryStopTask(lookup));
            lookup.start();
            lookup.addCompletion(new ConnectTask7(this, attempt, lookup, hostPort, buffer));
          }
        }
      } else {
        // Not proxied: the parent route opens the connection with the given options.
        connectVia(attempt, parent, options, buffer);
      }
    }
    return attempt;
  }



  private void attachResult(DigestHandler attempt, Connection2 request) {
    // Links both sides: the attempt's completion runs a registry stop task for the request, and
    // the request's completion runs TcpConnectTask on the attempt.
    Runnable theTimeout = prirono.util.TaskFactory.createRegistryStopTask(request);
    attempt.addCompletion(theTimeout);
    request.addCompletion(new TcpConnectTask(this, attempt, request));
  }

  void connectVia(DigestHandler attempt, ComponentRoute route,
                  ConnectionOptions options, prirono.util.OctoBuffer buffer) {
    Connection2 result = route.openWith(attempt.context, options, buffer);
    attachResult(attempt, result);
  }


  private prirono.util.OctoBuffer prepareRequest(SyncTSComponent component,
                                                   ConnectionOptions options,
                                                   HttpRequestHeader header) {
    prirono.util.OctoBuffer buffer;
    // With no header the buffer is null; otherwise the header's path, Host, protocol, Connection
    // and Authorization are changed only for serialization and restored from the values saved
    // first.
    if(header != null) {

      normalizePath(header);
      String path = header.getPath();
      String version = header.getProtocolVersion();
      String hostHeader = header.getHeader(HeaderName.HOST);
      String connectionHeader = header.getHeader(HeaderName.CONNECTION);
      String authHeader = header.getHeader(HeaderName.AUTHORIZATION);

      // The target is absolute only when options are given, which in connect happens only on the
      // HTTP proxy branch.
      setRequestTarget(options != null, header, path);
      header.setHeaderValue(HeaderName.HOST, host != null ? host : parent.getAddress().toString());
      // With proxy auth, an HTTP/1.0 request is raised to HTTP/1.1 with Connection: close, and
      // only the headers are serialized.
      boolean proxyHandshake = options != null && options.auth != null;
      if(proxyHandshake) {

        // Upgrade HTTP/1.0 requests and ask for the connection to be closed
        String currentVersion = header.getProtocolVersion();
        if(currentVersion != null && currentVersion.equals("HTTP/1.0")) {
          header.setProtocol("HTTP/1.1");
          header.addHeader(HeaderName.CONNECTION, "close");
        }
      }

      // An AUTHORIZATION attribute, such as the Basic value built by fromLookup, is applied
      // through DigestHandler.handleDigestLine.
      String auth = (String)getAttribute(PropertyKey.AUTHORIZATION);
      if(auth != null) {
        DigestHandler.handleDigestLine(component, header, auth);
      }


      buffer = proxyHandshake ? header.toBytesHeadersOnly() : header.toBytes();

      // Restore the header as it was before serializing
      header.setPath(path);
      header.setProtocol(version);
      header.updateHeader(HeaderName.HOST, hostHeader);
      header.updateHeader(HeaderName.CONNECTION, connectionHeader);
      header.updateHeader(HeaderName.AUTHORIZATION, authHeader);
    } else {
      buffer = null;
    }
    return buffer;
  }



  @Override
  public ConfigElement resolve(NormalizingRule rule) {

    // copyWith returns this when the rule changes nothing.
    return copyWith(rule);
  }


  
  @Override
  public prirono.util.AbstractTextAppender copyTo(prirono.util.AbstractTextAppender appender) {
    // Text form is the host (proxied) or the parent's text, then "/HTTP" and the path; for example
    // proxied host "h" with path "/a" gives "h/HTTP/a".
    if(isProxied()) {
      appender.appendNullable(host);
    } else {
      parent.copyTo(appender);
    }
    return appender
    .appendNullable("/HTTP")
    .appendNullable(path);
  }


  /**
   * Creates one address for each IP found by the lookup.
   * A "user:password@" prefix of the host becomes a Basic authorization.
   *
   * @param port Port of the created addresses.
   */
  public static HttpAddress[] fromLookup(prirono.syncexec2.DnsLookup lookup, String path, String hostSpec, int port) {
    PropertySetter authorization = null;
    // Only the first '@' splits: "u:p@h" gives a Basic value from the Base64 of "u:p" and the host
    // "h".
    int indexOf = hostSpec.indexOf('@');
    if(indexOf >= 0) {
      String credentials = hostSpec.substring(0, indexOf);
      hostSpec = hostSpec.substring(indexOf + 1);
      String value = "Basic " + prirono.util.StringCodec.toBase64(prirono.util.StringCodec.toBytes(credentials));
      authorization = new PropertySetter(value, PropertyKey.AUTHORIZATION);
    }

    IpAddress2[] addresses = lookup.collectResults();
    // With no addresses a single ANY_ADDRESS entry is used, so the result always has at least one
    // element.
    if(addresses.length == 0) {
      // We got no IP's from DNS
      addresses = new IpAddress2[]{IpAddress2.ANY_ADDRESS};
    } else {
      prirono.util.ArraySort.sort(addresses);
    }
    HttpAddress[] result = new HttpAddress[addresses.length];
    for(int j = 0; j < addresses.length; j++) {
      EndPoint endPoint = new EndPoint(addresses[j], port);
      HttpAddress address = new HttpAddress(endPoint, path, hostSpec);
      if(authorization != null) {
        address = address.copyWith(authorization);
      }
      String serverId = addresses.length == 1 ? "http" : "http-" + addresses[j].toString().replace('.', '-');

      result[j] = address.copyWith(new PropertySetter(serverId, PropertyKey.SERVER_ID));
    }
    return result;
  }

  public static HttpAddress[] fromLookup(prirono.syncexec2.DnsLookup lookup, HostPort hostPort) {
    // Uses an empty path and the host and port of hostPort.
    return fromLookup(lookup, "", hostPort.getHost(), hostPort.getPort());
  }


  /**
   * Returns whether the other address has the same parent, path and host.
   * Does not compare the properties.
   */
  @Override
  public boolean matches(Object o) {
    boolean same = false;
    if(!(o instanceof HttpAddress)) {
    } else {
      HttpAddress other = (HttpAddress)o;
      if(parent.equals(other.parent)
         && path.equals(other.path)
         && (host == null ? other.host == null : host.equals(other.host))) {
        same = true;
      }
    }
    return same;
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as matches: parent and path plus host times 5, minus a fixed
    // constant.
    int i = parent.hashCode() + path.hashCode();
    return (host != null ? i + host.hashCode() * 5 : i) - 29934813;
  }

  @Override
  public int getConnectionMethod() {
    // Method 4 for a TcpEndpoint parent; otherwise the parent decides.
    return parent instanceof TcpEndpoint ? 4 : parent.getConnectionMethod();
  }

  public HttpAddress copyWith(NormalizingRule rule) {
    // Both checks compare references: this is returned when the rule keeps the parent and the
    // attribute collection; otherwise a new address keeps path, host and nodelay mode.
    ComponentRoute route = rule.apply(parent);
    MapCollection collection = rule.normalize(this);
    return route != parent || collection != attributes ? new HttpAddress(route, path, this, collection) : this;
  }

  /**
   * Path is stored as given, without the normalization done by the public constructor; host and
   * nodelay mode come from other.
   */
  HttpAddress(ComponentRoute parent, String path, HttpAddress other, MapCollection attributes) {
    super(attributes);
    this.parent = parent;
    this.path = path;
    this.host = other.host;
    this.nodelayMode = other.nodelayMode;
  }

  public HttpAddress withBodyType() {
    // Sets ALLOW_EMPTY_POST to TRUE unless it is already set, which stops normalizePath from
    // warning about empty POSTs.
    return getAttribute(PropertyKey.ALLOW_EMPTY_POST) == null ? copyWith(new PropertySetter(Boolean.TRUE, PropertyKey.ALLOW_EMPTY_POST)) : this;
  }

  public HttpAddress withPath(String path) {
    // The new path is used without trailing- or leading-slash normalization.
    return new HttpAddress(parent, path, this, attributes);
  }

  @Override
  public ConfigElement getParent() {
    return parent;
  }

  @Override
  public int getDepth() {
    // Depth is the parent's depth plus 0x1e, which is 30.
    return parent.getDepth() + 0x1e;
  }
}
