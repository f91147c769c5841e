/*
 * Gathers one host's socket settings, dispatcher maps and proxy examination; the constructor
 * builds them and start starts them. The constructor reads socket settings into config, keeping
 * the shared default on a ChainedException, and takes the global proxy factory or the default one.
 * Unless the noproxyexam property is set, it builds a ProxyExaminer4 whose initial NoProxyRule
 * flag is 2 when proxying is off, 1 when a best address was given and 0 otherwise. start acts only
 * once: it enqueues the examiner's start task, attaches to the resolver and enqueues a StartTask.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.config.GlobalConfig;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ChainedException;
import prirono.util.LongHolder;
import prirono.util.TaskFactory;

/** Holds the socket dispatchers, settings and proxy examination of a host.
 */
public final class SocketSystem implements ResolverListener {
	// Stream registry.
	public final StreamFactory factory;
	public DispatcherCreator rootConfig;
	/**
	 * Starts as the shared default, so a failed settings parse in the constructor still leaves
	 * config non-null.
	 */
	public SocksConfig config = defaultRu();
	private static final SocksConfig defaultState = new SocksConfig(null);
	private IpAddress2 bestIp = IpAddress2.LOOPBACK_V4;
	static void runUdpCheck(SocketSystem t) { t.scheduleUdpCheck(); }
	static SocksConfig defaultRu() { return defaultState; }
	public final HashMap prefixDispatchers = new HashMap();
	public final Monitor prefixStreams =
		Monitor.createNamed(this, "prefixstream dispatchers");
	public final HashMap httpDispatchers = new HashMap();
	public final Monitor httpStreams =
		Monitor.createNamed(this, "HTTP dispatchers");
	public final HashMap datagramDispatchers = new HashMap();
	public final Monitor datagramStreams =
		Monitor.createNamed(this, "datagram dispatchers");
	public final HashMap prefixes = new HashMap();
	public final HashMap counters = new HashMap();
	public final LongHolder timer = new LongHolder(0L);
	public IntercomComponent listener = null;
	private boolean started = false;
	final HostResolver2 host;
	public final SyncTSComponent syncComponent;
	public final ConnectionFactory session;
	public final ConnectionFactory5 proxy;
	private final boolean proxyEnabled;
	public final ComponentProvider netConfig;
	public final TcpConnectorLimiter store;
	public final ProxyExaminer4 proxyConfig;

	/**
	 * With no examiner, each call builds a new NoProxyRule with flag 0; otherwise the examiner's
	 * current result is used.
	 */
	public ProxyConfig proxyConfigOrDefault() {
		return proxyConfig == null
			? new NoProxyRule(0, this)
			: proxyConfig.getResult().config;
	}

	public SocketSystem(HostResolver2 host, StreamFactory reg,
			ConnectionFactory sf,
			ComponentFactory2 component,
			ComponentProvider net,
			IpAddress2 bestAddr)
	{
		this.host = host;
		this.syncComponent = host.getComponent();
		this.session = sf;
		this.factory = reg;

		// Read a proxy configuration, if any.
		ConnectionFactory5 proxy0 =
			GlobalConfig.getInstance().getProxyFactory(host.getSettings());
		this.proxy = proxy0 == null ? ConnectionFactory5.DEFAULT_FACTORY : proxy0;
		// Proxy support counts as enabled only when a ComponentFactory2 is passed, and this also
		// gates updateBestIp.
		proxyEnabled = component != null;
		this.netConfig = net;

		// Read the socket settings.
		{
			try {
				this.config = new SocksConfig(host.getConfig(), proxyEnabled);
			} catch(ChainedException e) {
				Logger.logFull(e.getMessage() + "\nDefault values will be used for all settings",
					"Bad socket system configuration", 5, "socksys");
			}
		}

		// Set up the proxy examination unless it is disabled.
		if (host.getProperty("noproxyexam") == null) {
			int proxyFlag = 0;
			if (!proxyEnabled) {
				proxyFlag = 2;
				// bestIp is taken from config here, so the settings have to be read before this
				// step.
				bestIp = config.srcAddr;
			} else if (bestAddr != null) {
				this.bestIp = bestAddr;
				proxyFlag = 1;
			}
			NoProxyRule val = new NoProxyRule(proxyFlag, this);
			this.proxyConfig = new ProxyExaminer4(syncComponent, val, component, netConfig);
		} else {
			this.proxyConfig = null;
		}

		// Limit number of sockets.
		int maxSockCnt = GlobalConfig.getInstance().getLimit();
		// A limit of zero or less leaves store null, so no TcpConnectorLimiter is used.
		if (maxSockCnt > 0)
			this.store = new TcpConnectorLimiter(maxSockCnt);
		else
			this.store = null;
	}

	/** Returns the best address to use when opening sockets.
	*/
	public IpAddress2 bestIpValue() {
		return bestIp;
	}

	/** Sets the best address to use when opening sockets.
	 */
	public void updateBestIp(IpAddress2 addr) {
		// Changes only with proxy support on and only to a non-wildcard address that differs from
		// the current one; a loopback address is taken only while bestIp is null.
		if (proxyEnabled
			&& (!addr.isLoopback() || bestIp == null)
			&& !addr.isWildcard()
			&& !addr.sameAddress(bestIp))
		{
			Logger.logLevel((Object) ("Setting best IP to " + addr),
				15, "socksys");
			bestIp = addr;
		}
	}

	private void scheduleUdpCheck() {
		QualifiedName name = syncComponent.getTimebase()
			                         .withBase("sockets").withBase("udpSendfails");
		final RequestTracker tracker = syncComponent.getOrCreateEventQueue()
			                                            .createTracker();
		// The request made for the timebase name extended by sockets and udpSendfails is handed to
		// a ResultDeliverer registered on the same tracker.
		Schedulable callback = tracker.createUntimedRequest(name, 20L);
		tracker.addCallback(new ResultDeliverer(this, callback));
	}

	public void start() {
		// Don't start twice.
		if (started) return;
		started = true;

		if (proxyConfig != null)
			syncComponent.enqueueImmediate(TaskFactory.createStartTask((Startable) proxyConfig));

		host.getResolver().attach(syncComponent, this);
		syncComponent.enqueueImmediate(new StartTask(this));
	}
}
