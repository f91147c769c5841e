/*
 * Runs after an address lookup and connects a still-pending connection directly to the first IP
 * address the lookup found.
 */
package prirono;

import prirono.syncexec2.DnsLookup;
import prirono.util.OctoBuffer;

public class ConnectTask7 implements Runnable
{
	final HttpAddress owner;

	private final DigestHandler connection;

	private final DnsLookup addressSource;

	private final HostPort params;

	private final OctoBuffer callback;

	ConnectTask7(HttpAddress _object, DigestHandler o, DnsLookup p, HostPort q, OctoBuffer r)
	{
		owner = _object;
		connection = o;
		addressSource = p;
		params = q;
		callback = r;
	}

	@Override
	public void run()
	{
		// A connection that is already done is left alone, so a late lookup result cannot
		// overwrite its outcome.
		if (!connection.isDone())
		{
			IpAddress2 address = addressSource.getFirstResult();
			if (address == null)
			{
				// The lookup produced no address, so the connection fails with code 40017 and no
				// connect is made.
				connection.fail(40017);
			}
			else
			{
				TcpEndpoint endpoint = new TcpEndpoint(new EndPoint(address, params.getPort()));
				// The new HttpAddress keeps the owner's path and attributes but targets the
				// resolved endpoint, and it is set before connectVia starts the direct connect.
				connection.setConnection(new HttpAddress(endpoint, owner.path, owner, owner.attributes));
				owner.connectVia(connection, endpoint, ConnectionOptions.DIRECT, callback);
			}
		}
	}
}
