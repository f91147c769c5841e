/*
 * Address of an endpoint reached through the enclosing superserver's intercom component,
 * identified by host and port. createBasic builds a listener and create builds an outgoing socket.
 * Both first check that a superserver component exists and compare its host with this address.
 * When the caller's component differs from the superserver's, both redirect to a method bound to
 * that component. Tainted addresses are refused for connects and report depth 10000, and copies
 * made through a normalizing rule recompute the taint flag.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.util.AbstractTextAppender;
import prirono.util.ChainedException;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

public final class IntercomAddress extends TransportFactory
{
	public final String host;

	public final int port;

	public final boolean tainted; // mark address as possibly dangerous

	
	public IntercomAddress(String _host, int _port, MapCollection params, boolean tainted)
	{
		super(params);

		host = _host.intern();
		
		// Ports other than 88888 are truncated to 16 bits
		if (_port != 88888)
			port = _port & 0xFFFF;
		else
			port = _port;
		
		this.tainted = tainted;
	}

	@Override
	public Listener2 createBasic(NetContext cfg)
	{
		IntercomComponent current = cfg.owner.listener;
		Listener2 ts;
		// With no superserver, or one for another host, the listener is built from a reason text
		// and an error code instead of a transport component.
		if (current == null)
			ts = SocketListener.listen(cfg.component, this, "Not in a superserver", 40027);
		else if (!current.configView.host.equals(host))
		{
			ts = SocketListener.listen(cfg.component, this, "We're " + current.config.localName, 40106);
		}
		else if (current.component != cfg.component)
		{
			// The superserver runs on another component, so creation is redirected to it.
			ts = createForComponent(cfg, current.component);
		}
		else
		{
			// We are in the correct super-server and are on the correct component
			current.start4();

			if (cfg.owner.config.logEnabled)
				Logger.logLevel("Listen: " + this, 15, "intercom2");

			ts = new TransportComponent(this, cfg.component, this, current );
		}
		
		return ts;
	}

	@Override
	public HandlerSocket create(NetContext cfg, ConnectionOptions mode, OctoBuffer callback)
	{
		HandlerSocket result;
		// The taint check comes before any superserver lookup, so a tainted address always yields
		// a socket created with code 40109.
		if (tainted)
		{
			Logger.logLevel("Cannot connect to tainted intercom address " + this, 12, "intercom2");
			result = HandlerSocket.create(cfg, this, 40109);
		}
		else
		{
			IntercomComponent current = cfg.owner.listener;
			
			if (current == null)
			{
				Logger.logLevel("Cannot connect " + this + "because we're not in a superserver", 12, "intercom2");
				result = HandlerSocket.create(cfg, this, 40027);
			}
			else if (host.equals(current.configView.host))
			{
				// For the superserver's own host, a handler pair is made: handlers[0] serves this
				// socket, and handlers[1] is attached to the superserver component under port
				// 88888.
				ConnectionHandler[] handlers = PacketPipe.createPair(cfg.component, new IntercomAddress(host, 88888), this);
				ConnectionHandler a = handlers[0];

				// Any initial data in callback is sent on the near handler before the socket
				// object is built.
				if (callback != null)
					a.send(callback, true, callback);

				result = new HandlerSocket(cfg, this);

				// The same SocketMoveTask is registered as a completion of the result and passed
				// to runOrDefer on the near handler.
				final SocketMoveTask lis = new SocketMoveTask(this, a, result);

				result.addCompletion(lis);

				a.runOrDefer(lis);

				// If we cannot attach the other end, the connect fails
				if (!handlers[1].attach(current.component, new ReadyGate(this, current, a, lis)))
					result.fail(40045);
			}
			else
			{
				if (current.component != cfg.component)
				{
					// A remote host is reached through the superserver's component when the caller
					// is on another one.
					result = createBound(cfg, mode, callback, current.component);
				}
				else
				{
					current.start4();
					
					if (cfg.owner.config.logEnabled)
						Logger.logLevel("Connect: " + this, 15, "intercom2");
					
					// The connector is itself the returned socket, and it is started before it is
					// returned.
					IntercomConnector connector = new IntercomConnector(this, cfg, this, port, callback, current);
					result = connector;

					connector.start2();
				}
			}
		}
		return result;
	}

	
	@Override
	protected XmlNode createXml(HashMap props)
	{
		props.put("peer", toAddressString());
		return new XmlNode("intercom", props);
	}

	@Override
	public AbstractTextAppender copyTo(AbstractTextAppender buffer)
	{
		buffer.appendNullable("intercom:").appendNullable(toAddressString());
		return buffer;
	}

	public IntercomAddress(String host2)	throws ChainedException
	{
		this(new HostPort(host2));
	}

	public IntercomAddress(HostPort host)
	{
		this(host.getHost(), host.getPort());
	}

	public IntercomAddress(String host2, int port)
	{
		this(host2, port, null, false);
	}

	@Override
	public boolean matches(Object o)
	{
		boolean result = false;
		if (o instanceof IntercomAddress)
		{
			IntercomAddress a = (IntercomAddress) o;
			// Equality ignores attributes and taint. hashCode also uses only host and port: the
			// host hash is XORed with the port shifted left 16 bits, so port 80 contributes 80 <<
			// 16 = 5242880.
			result = host.equals(a.host) && port == a.port;
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		return host.hashCode() ^ port << 16;
	}

	@Override
	public int getDepth()
	{
		return tainted ? 10000 : 0;
	}

	@Override
	public ConfigElement getParent()
	{
		return null;
	}

	@Override
	public int getConnectionMethod()
	{
		return 8;
	}

	
	public IntercomAddress withCollection2(NormalizingRule normalizer)
	{
		IntercomAddress result = this;
		MapCollection m2 = normalizer.normalize(this);
		
		// The taint is kept unless the rule is PacketRootUtil.TRUSTED, and it is always set for a
		// resolver rule.
		boolean taint = (tainted && normalizer != PacketRootUtil.TRUSTED) || XmlAddressParser.isResolver(normalizer);
		
		// The same instance is returned when neither attributes nor taint change, so no new object
		// is made.
		if (m2 != attributes || taint != tainted)
			result = new IntercomAddress(host, port, m2, taint);
		return result;
	}

	
	String toAddressString()
	{
		// Shared by the XML peer attribute and the intercom: text form; host a with port 80 gives
		// a:80.
		return host + ":" + port;
	}

	
	@Override
	public StreamSource newDescriptor()
	{
		return new IntercomProtocol(this);
	}

	
	@Override
	public TransportFactory copyWith(NormalizingRule normalizer)
	{
		return withCollection2(normalizer);
	}

}
