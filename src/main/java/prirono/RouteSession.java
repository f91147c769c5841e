/*
 * Records the route's protocol type, server parameter and filter at construction. On each attached
 * endpoint that differs from the current transport, it replaces the route with a new one on that
 * endpoint's factory, keeping the same type and protocols, then attaches it.
 */
package prirono;

/**
 * Listens on a route and follows it when its transport changes.
 */

public final class RouteSession extends ReceiverTransport {
  final Named origin;

  final String host;

  final AddressMatcher transport2;

  ProtocolTransport route;

  public RouteSession(final ProtocolTransport route, final NetContext owner) {
    super(owner, route);
    this.route = route;
    origin = route.protocolType;
    host = (String) route.getAttribute(PropertyKey.PARAMS_SERVER);
    transport2 = (AddressMatcher) route.getAttribute(PropertyKey.FILTER);
  }

  @Override
  protected void onAttached(final ConfigElement endpoint) {
    final AbstractStreamFactory factory = (AbstractStreamFactory) endpoint;
    // An endpoint equal to the current transport leaves the route as it is.
    if (!factory.equals(route.transport)) {
      this.route = new ProtocolTransport(factory, origin, route.protocols);
      attach(route);
    }
  }
}
