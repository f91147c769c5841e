/*
 * Route to a host and port over TCP. It prints and serializes itself as a tcp element with host,
 * port and attributes, and matches other TcpAddress routes with an equal HostPort. openWith
 * connects directly, tunnels through a proxy, or returns a failed connection with code 40027.
 * copyWith normalizes the attributes and builds a new instance only when they change.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.util.AbstractTextAppender;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

/**
 * A TCP route to a host and port.
 */
public final class TcpAddress extends ComponentRoute {
  public final HostPort address;

  @Override
  public AbstractTextAppender copyTo(final AbstractTextAppender appender) {
    return appender.appendNullable("TCP:(").appendObject(address).appendChar(')');
  }

  @Override
  protected XmlNode createXml(HashMap map) {
    map.put("host", address.getHost());
    map.put("port", Integer.toString(address.getPort()));
    copyAttributesTo(map);
    return new XmlNode("tcp", map);
  }

  @Override
  public int getConnectionMethod() {
    return 2;
  }

  @Override
  public boolean matches(final Object obj) {
    return (obj instanceof TcpAddress && address.equals(((TcpAddress) obj).address));
  }

  @Override
  public int hashCode() {
    // Derived only from the address, like matches, so routes that match share a hash whatever
    // their attributes.
    return address.hashCode() ^ 0x77ef5bc2;
  }

  private TcpAddress(TcpAddress old, MapCollection attributes) {
    super(attributes);
    this.address = old.address;
  }

  @Override
  public String toDescription() {
    return (address.getPort() == 80 ? "http://" + address.getHost() : "http://" + address);
  }

  @Override
  public int getDepth() {
    return 160;
  }

  @Override
  public ConfigElement getParent() {
    return null;
  }

  /**
   * Create with the given address/port data.
   */
  public TcpAddress(final HostPort address) {
    super(null);
    this.address = address;
  }

  @Override
  public final ComponentRoute copyWith(final NormalizingRule filter) {
    return withCollection(filter);
  }

  public TcpAddress withCollection(NormalizingRule restricter) {
    final MapCollection newAttributes = restricter.normalize(this);
    // Identity comparison: when normalize returns the same collection, this instance is reused.
    if (newAttributes != attributes)
      return new TcpAddress(this, newAttributes);
    return this;
  }

  @Override
  public ListenerHandler openSocket(final NetContext transport) {
    // Listening always goes through ReceiverTransport.listen with this message and code 40106.
    return ReceiverTransport.listen(transport, this, "Cannot listen on symbolic hostname", 40106);
  }

  @Override
  public Connection2 openWith(final NetContext owner, final ConnectionOptions session, final OctoBuffer data) {
    // Logged only while socksys logging is enabled.
    if (owner.owner.config.logEnabled)
      Logger.logLevel("Connect: " + this + " with " + session, 15, "socksys");
    // If a proxy is specified, connect through the proxy.
    Connection2 conn;
    // A null session goes straight to the failed connection, as does a direct connect that returns
    // null.
    if (session != null) {
      if (!session.usesProxy()) {
        conn = owner.owner.factory.connect(owner, address, data);
        if (conn != null)
          return conn;
      }
      else
        return TcpEndpoint.openProxyTunnel(owner, this, address.toString(), session, data);
    }
    // failed connection
    conn = Connection2.create(owner, this, 40027);
    return conn;
  }

}
