/*
 * Groups probe components that test one TCP transport on ports 80, 443 and 8247: plain HTTP tests
 * and handshake sockets for the all-listeners case, HTTP tests for primary and HTTPS tests for
 * secondary. Each probe is attached and given a TcpConnectionDoneTask carrying its list index and
 * expected id; onInit then starts every probe with a restart timeout and drops the list. The
 * static accessors give package code the enabledFlags, count and clientInfoArray.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.IIterator;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

/**
 * MultiComponent of NetComponents used to check a given TcpIp transport.  If any
 * of the sub-components succeeds, this transport is usable.
 */

public final class TcpConnectionGroup extends RunnableComponent implements
		ProtocolConstants2 {
	// Primary Listeners
	private static final int HTTP_80 = 3;
	private static final int HTTP_443 = 4;
	private static final int HTTP_8247 = 5;

	// Secondary Listeners
	private static final int HTTPS_443 = 6;
	private static final int HTTPS_8247 = 7;

	// Handshake Sockets
	private static final int HS_SOCKET_80 = 8;
	private static final int HS_SOCKET_443 = 9;
	private static final int HS_SOCKET_8247 = 10;

	/** Primary Listeners */
	public static final int L_PRIMARY = 1;

	/** Secondary Listeners */
	public static final int L_SECONDARY = 2;

	/** All Listeners & Sockets */
	public static final int L_ALL = 0;

	private CircularArrayList components = new CircularArrayList();
	private int count;
	/**
	 * Seventeen flags indexed by transport number for supports; index 15 is set by both
	 * constructors but ignored by isEnabled, which only scans 0 to 14.
	 */
	private final boolean[] enabledFlags = new boolean[17];
	final int type;
	private XmlNode[] clientInfoArray;
	private final EndPoint address;
	private final ScheduledRunnable context;

	@Override
	public EndPoint getTransport() {
		return address;
	}

	@Override
	public XmlElement getConfig() {
		return getClientInfo();
	}

	/**
	 * Creates the plain HTTP listeners and the handshake sockets.
	 */
	TcpConnectionGroup(SyncTSComponent mc, IpAddress2 ip, ScheduledRunnable context) {
		super(mc);
		// This constructor leaves address null, so getTransport returns null for the all-listeners
		// group.
		this.type = L_ALL;
		this.enabledFlags[15] = true;
		this.address = null;
		this.context = context;
		addAllListeners(ip);
	}

	TcpConnectionGroup(SyncTSComponent mc, int type, IpAddress2 ip, EndPoint address,
			ScheduledRunnable context) {
		super(mc);
		this.type = type;
		this.enabledFlags[15] = true;
		this.address = address;
		this.context = context;
		switch (type) {
		case L_PRIMARY:
			addPrimaryListeners(ip);
			break;
		case L_SECONDARY:
			addSecondaryListeners(ip);
			break;
		// Any type other than primary or secondary fails the assertion, and no probes are added if
		// it returns.
		default:
			Assert.check(false);
			break;
		}
	}

	/**
	 * Returns the first client info that is set, or null if there is none.
	 * 
	 * @return Returns the clientInfo.
	 */
	public XmlNode getClientInfo() {
		// Before onInit the array is null and this returns null; after it, the first non-null
		// entry in probe order wins.
		XmlNode ret = null;
		if (clientInfoArray != null) {
			for (int i = 0; i < clientInfoArray.length; i++) {
				if (clientInfoArray[i] != null) {
					ret = clientInfoArray[i];
					break;
				}
			}
		}
		if (ProxyExaminer2.isDebugMode()) {
			Logger.logLevel("clientInfo = " + ret, 15, "pe.TcpExO");
		}
		return ret;
	}

	private void addAllListeners(IpAddress2 ip) {
		//
		// Primary connections
		//
		Assert.check(components.size() == 0);
		addComponent(HTTP_80, new HttpProxyTest(this, false, new EndPoint(ip, 80), false));
		addComponent(HTTP_443, new HttpProxyTest(this, false, new EndPoint(ip, 443), false));
		addComponent(HTTP_8247, new HttpProxyTest(this, false, new EndPoint(ip, 8247),
				false));

		//
		// Handshake sockets - no http layer
		//
		addComponent(HS_SOCKET_80, new HandshakeSocket(this, new EndPoint(ip, 80)));
		addComponent(HS_SOCKET_443, new HandshakeSocket(this, new EndPoint(ip, 443)));
		addComponent(HS_SOCKET_8247, new HandshakeSocket(this, new EndPoint(ip, 8247)));
	}

	private void addPrimaryListeners(IpAddress2 ip) {
		Assert.check(components.size() == 0);
		addComponent(HTTP_80, new HttpProxyTest(this, true, new EndPoint(ip, 80), false));
		addComponent(HTTP_443, new HttpProxyTest(this, true, new EndPoint(ip, 443), false));
		addComponent(HTTP_8247, new HttpProxyTest(this, true, new EndPoint(ip, 8247),
				false));
	}

	private void addSecondaryListeners(IpAddress2 ip) {
		Assert.check(components.size() == 0);
		addComponent(HTTPS_443, new HttpProxyTest(this, true, new EndPoint(ip, 443), true));
		addComponent(HTTPS_8247, new HttpProxyTest(this, true, new EndPoint(ip, 8247),
				true));
	}

	private void addComponent(int expected, XmlExportable nc) {
		// The index is taken before add, so it equals the probe's position in the list and fits
		// the clientInfoArray that onInit sizes to the list.
		count++;
		int index = components.size();
		this.components.add(nc);
		this.attachTask(nc);
		nc.withdrawTask(new TcpConnectionDoneTask(this, index, nc, expected));
	}

	@Override
	public int getMaxSize() {
		return -1;
	}

	@Override
	protected void onInit() {
		// Sized here from the final list, so every index handed to a done task is a valid slot.
		this.clientInfoArray = new XmlNode[components.size()];
		for (IIterator it = components.iterator(); it.hasNext2();) {
			RunnableComponent nc = (RunnableComponent) it.next();
			nc.start();
			// HttpProxyTest probes get 15000 and the others get 10000.
			nc.scheduleRestart(nc instanceof HttpProxyTest ? 15 * 1000 : 10 * 1000);
		}
		// The list is dropped after start, so addComponent must not run after onInit.
		this.components = null;
	}

	@Override
	public boolean supports(int transport) {
		return this.enabledFlags[transport];
	}

	@Override
	public boolean isEnabled() {
		boolean ret = false;
		// only the flags below index 15 count as usable transports
		for (int i = 0; i < 15; i++) {
			if (this.enabledFlags[i]) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	static boolean[] getEnabledFlags(TcpConnectionGroup group) {
		return group.enabledFlags;
	}

	static boolean checkState(TcpConnectionGroup group, int state) {
		return group.shutdownWithCode(state);
	}

	static void setCount(TcpConnectionGroup group, int count) {
		group.count = count;
	}

	static int getCount(TcpConnectionGroup group) {
		return group.count;
	}

	static XmlNode[] getClientInfoArray(TcpConnectionGroup group) {
		return group.clientInfoArray;
	}

	static ScheduledRunnable getContext(TcpConnectionGroup group) {
		return group.context;
	}
}
