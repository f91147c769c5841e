/*
 * Runnable that builds an endpoint from the first DNS lookup result and the stored port, sets it
 * as the connection target's TCP route, then connects the connection through that route.
 */
package prirono;

public class AddressUpdater implements Runnable
{ public void run()
  { EndPoint remote= new EndPoint(lookup.getFirstResult(), port.getPort());
        connection.target.route= new TcpEndpoint(remote);
        HttpConnection.connectWith(connection, connection.target.route);
  }


    AddressUpdater(final HttpConnection connection, final prirono.syncexec2.DnsLookup lookup, final HostPort port)
    {
        this.connection= connection;
        this.lookup= lookup;
        this.port= port;
    }
    

    final HttpConnection connection;
    private final prirono.syncexec2.DnsLookup lookup;
    private final HostPort port;
}
