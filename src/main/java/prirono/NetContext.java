package prirono;

import java.util.Random;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.ByteOrderUtil;

/** The connection context is a socket context object for using network connections on
 * a particular component, backed by a {@link SocketSystem}.
 */
public final class NetContext {

	/** The component on which this connection context will run.
	 */
	public final SyncTSComponent component;
	/** The socket system that owns this context. */
	public final SocketSystem owner;
	/** The context of the socket system's own component; this context itself
	 * when it was created on that component. */
	public final NetContext root;
	private Schedulable tcpSockets;
    private final Runnable tcpSocketsCleanup = new ShutdownTask4(this);
	public ConnectionCache sslCache;
	/** Random generator, shared with the root context */
	public final ShortGenerator random;

	/** Create a new socket context on the given component of a socket system. */
	public NetContext(SocketSystem owner, SyncTSComponent component) {
		Assert.checkAssertion(component!=null);
		Assert.checkAssertion(owner!=null);
		this.component = component;
		this.owner = owner;
		// Contexts on other components share the root context and its random generator; only the
		// root context creates a generator.
		if(component != owner.syncComponent) {
		    NetContext arg = owner.syncComponent.getClockTimer();
			this.root = arg;
			this.random = arg.random;
		} else {
			this.root = this;
			Random rng = ByteOrderUtil.random;
			this.random = new ShortGenerator(rng);
		}
	}
	/** Counts the connection in the "tcpSockets" counter of its component and
	 * registers the cleanup action to run when the connection closes.
	 */
	public static void scheduleCleanup(PacketBase connection) {
		SyncTSComponent component = connection.getComponent();
		// The counter and cleanup action belong to the context of the connection's component, not
		// to any caller's context.
		NetContext con = component.getClockTimer();
		// The counter is looked up once per context and then kept.
		if(con.tcpSockets == null) {
			con.tcpSockets = component.getAttachedInfo().openChannel("tcpSockets", 4294967300L, 0L);
		}
		con.tcpSockets.scheduleEvery(1L);
		connection.runOrDefer(con.tcpSocketsCleanup);
	}

	/** Return a socket for the first address that has a route in the proxy
	 * configuration, or a failed socket if there is none.
	 */
	public HandlerSocket createSocket(AddressList properties) {
		ProxyConfig table = getProxyConfig();
		// The first address in list order that has a route wins, and entries that are not
		// TransportFactory are skipped. An empty list or no route gives a socket failed with
		// 40027.
		for(ConfigElement p : properties.getAddresses()) {
			if (p instanceof TransportFactory) {
				ConnectionOptions o = table.routeFor(p);
				if (o != null) return ((TransportFactory) p).createDefault(this, o);
			}
		}
		return HandlerSocket.create(this, NullPacket.NULL_PACKET, 40027);
	}

	/** Return the connection cache of this context, creating it on first use.
	 */
	public ConnectionCache getSslContext() {
		// Created on the first call and reused after that.
		return sslCache == null ? sslCache = new ConnectionCache(component) : sslCache;
	}
	static Schedulable tcpSocketsOf(NetContext n) {
		return n.tcpSockets;
	}
	public ProxyConfig getProxyConfig() { return owner.proxyConfigOrDefault(); }
	public ProxyExaminer4 getOwnerTable() { return owner.proxyConfig; }

	/** The interface of the best local address, with its MTU; unknown (0) when there is none. */
	public InterfaceInfo getInterfaceInfo() {
		int mtu = 0;
		try {
			IpAddress2 best = owner.bestIpValue();
			java.net.NetworkInterface nif = best == null ? null : java.net.NetworkInterface.getByInetAddress(best.toInetAddress());
			if (nif != null) mtu = nif.getMTU();
		} catch (java.net.SocketException e) {
			Logger.logLevel("No interface for " + owner.bestIpValue() + ": " + e, 15, "netctx");
		}
		return new UdpInterfaceInfo(mtu);
	}
}
