/*
 * Route for a TCP address and port that can listen, connect directly or connect through an HTTP
 * proxy tunnel, and writes itself as a "tcp" XML element with "ipp" and optional "reuseAddr"
 * attributes. openWith picks the path: no options yields a connection failed with 40027, proxy
 * options send CONNECT over an HttpConnection whose response task completes the returned
 * Connection2, and otherwise the port is checked and the connection finished now or deferred
 * through the socket system's store. Listening maps the address through the client configuration
 * first and wraps the created stream in an IP filter.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.util.AbstractTextAppender;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

/** A TCP endpoint: an IP address and a port. */
public final class TcpEndpoint extends ComponentRoute {

	/** The address of this endpoint */
	public final EndPoint address;
	/** Whether to reuse the address. */
	public final boolean reuseAddress;

	public TcpEndpoint(EndPoint address) {
		this(address, false);
	}
	/** Create a new endpoint for the given address. */
	public TcpEndpoint(EndPoint addr, boolean reuseAddr) {
		// Starts with no attribute collection; copyWith adds one through the private constructor.
		super(null);
		Assert.checkAssertion(addr != null);
		this.address = addr;
		this.reuseAddress = reuseAddr;
	}
	public static Connection2 openProxyTunnel(NetContext context, ComponentRoute connId, String host, ConnectionOptions options, OctoBuffer parameter) {
		// Valid only with tunnel options.
		Assert.checkAssertion(options.proxyTunnel);
		Connection2 ret = new Connection2(context, connId, parameter);
		HttpRequestHeader request = new HttpRequestHeader("CONNECT", host, "HTTP/1.1");
		HttpConnection socket = new HttpConnection(context, options, request);
		ret.attach(socket, "proxy-tunnel");
		socket.contentCallback = new ProxyResponseTask(socket, ret, host);
		socket.start();
		return ret;
	}

	private static Connection2 connectDirect(NetContext context, TcpEndpoint address, ConnectionOptions options, OctoBuffer parameter) {
		Connection2 ret = new Connection2(context, address, parameter);
		// Any bit above the low 16 rules the port out, e.g. 70000 has bit 16 set and fails with
		// 40003; negative ports fail the same way.
		if ((address.address.getPort() & ~0xffff) != 0)
		{
			Logger.logLevel((Object) ("Cannot connect to " + address + ": bad port number"), 15, "socksys");
			ret.fail(40003);
		}
		else
		{
			Runnable continuation =  new FinishTask(context, ret, options, address);
			// Without a store the finish runs at once on this thread; with one it is deferred
			// against the connection.
			if (context.owner.store == null) continuation.run();
			else context.owner.store.defer(ret, continuation);
		}
		return ret;
	}

	@Override
	public boolean usesTls() {
		return address.getPort()==0;
	}

	// Port 0 is chosen only when the socket is bound.
	@Override
	public boolean isLocal() {
		return address.getPort() == 0;
	}
		
	@Override
	public int getDepth() {
		return 60;
	}

	@Override
	public int getConnectionMethod(){
		return 2;
	}

	@Override
	public ComponentRoute copyWith(NormalizingRule memberRole) {
	    var mapper = memberRole.normalize(this);
		// LIMITED drops reuseAddress; otherwise a new endpoint is made only when normalising
		// changed the attributes, else this instance is returned.
		return  memberRole == NormalizingRule.LIMITED && reuseAddress ? new TcpEndpoint(this, false, mapper) :
		    mapper != attributes ? new TcpEndpoint(this, reuseAddress, mapper) : this;
	}

	@Override
	public int hashCode() {
		// Derived only from the address, so endpoints differing in reuseAddress or attributes
		// share a hash.
		return address.hashCode() ^ 0x9fe28a62;
	}

	@Override
	public boolean matches(Object other) {
		// reuseAddress and attributes take no part in matching.
		return (other instanceof TcpEndpoint) && address.sameAs(((TcpEndpoint) other).address);
	}

	@Override
	public ListenerHandler openSocket(NetContext context) {
		if (context.owner.config.logEnabled) {
			Logger.logLevel((Object) ("Listen: " + this), 15, "socksys");
		}

		var endpoint = context.owner.config.clientConfig.mapAddress(address);
		// A new endpoint is built only when the mapping returned a different address; reuseAddress
		// carries over.
		var baseendpoint = endpoint != address ? new TcpEndpoint(endpoint, reuseAddress) : this;
		return IpFilteredStream.wrapWithFilter(this, context.owner.factory.createStream(context, baseendpoint));
	}
	/** {@inheritDoc} */
	@Override
	public Connection2 openWith(NetContext context, ConnectionOptions options, OctoBuffer parameter)
	{
		Connection2 ret;
		if (context.owner.config.logEnabled) {
			Logger.logLevel((Object) ("Connect: " + this + " with " + options), 15, "socksys");
		}
		ret = options == null ? Connection2.create(context, this, 40027) : 
		    options.usesProxy() ? openProxyTunnel(context, this, address.toString(), options, parameter) :
			connectDirect(context, this, options, parameter);
		return ret;
	}

	@Override
	protected XmlNode createXml(HashMap defaults) {
		return addAttributes(new XmlNode("tcp", defaults));
	}
	@Override
	public void writeXml(ConfigElement self, XmlNode xml) {
		// When the element being written matches this endpoint, its attributes go straight onto
		// the node; otherwise the base class writes it.
		if (self.matches(this)) {
			addAttributes(xml);
			copyAttributesTo(xml.attributeStore());
		} else {
			super.writeXml(self, xml);
		}
	}
	@Override
	public EndPoint getSecurity() { return address; }
	@Override
	public String toDescription() {
		final String HTTP_PROTO = "http://";
		return address.getPort() == 80 ? HTTP_PROTO + address.getHostString()
				: HTTP_PROTO + address;
	}
	@Override
	public ConfigElement getParent() { return null; }
	private XmlNode addAttributes(XmlNode node) {
		node.setAttribute("ipp", address.toString());
		if (reuseAddress) node.setAttribute("reuseAddr", "true");
		return node;
	}
	@Override
	public AbstractTextAppender copyTo(AbstractTextAppender s2) {
		return s2.appendNullable("TCP:").appendObject(address);
	}
	private TcpEndpoint(TcpEndpoint origin, boolean reuseAddr, MapCollection newConstr) {
		super(newConstr);
		address = origin.address;
		reuseAddress=reuseAddr;
	}
}
