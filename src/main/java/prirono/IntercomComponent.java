/*
 * Keeps intercom services by name and socket listeners by 16-bit octoport. The constructor creates
 * a ReconfigurableListener child, and onInit points it at this component and binds it to the
 * configured address. Each incoming connection reaches onEvent, which starts an Intercom2Handshake
 * child. On shutdown, onPrepare closes every bound listener and fails pending work on services
 * with the stop reason.
 */
package prirono;

import prirono.collect.util.Collection;
import prirono.collect.util.HashMap;
import prirono.syncexec2.ChildrenUtil;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ConfigObserver;
import prirono.util.TaskFactory;

/**
 * Keeps the intercom services and the listeners bound to octoports.
 */
public final class IntercomComponent extends RunnableComponent implements
		EventListener, ConfigObserver {

	IntercomConfig config;

	IntercomAddress configView;

	private final Monitor configLock = Monitor.createNamed(this, "config");

	final HashMap servicesByName = new HashMap();

	private final HashMap listenersByPort = new HashMap();

	final ReconfigurableListener intercomLayer;

	private boolean started;

	public IntercomComponent(SyncTSComponent owner, IntercomConfig config) {
		super(owner);
		this.config = config;
		configView = config.newEndpoint();
		intercomLayer = new ReconfigurableListener(owner.getClockTimer());
		addChildLater(intercomLayer);
	}

	@Override
	protected void onInit() {
		intercomLayer.setPacketHandler(this);
		intercomLayer.listen(config.bindAddress);
	}

	public IntercomConfig getConfig() {
		synchronized (configLock) {
			return config;
		}
	}

	/**
	 * Copies the services into an array sized to the map, then calls failPending on each one whose
	 * name is not a key of names.
	 */
	private void broadcast(Collection names, SyncStatus how) {
		PeerConnectorBase[] values = new PeerConnectorBase[servicesByName
				.size()];
		servicesByName.values(values);
		for (int i = 0; i < values.length; ++i) {
			PeerConnectorBase next = values[i];
			if (!names.containsKey(next.name)) {
				next.failPending(how);
			}
		}
	}

	/**
	 * The port is masked to 16 bits, so 0x10050 is stored as 80. After shutdown the listener is
	 * answered at once, and a second bind to the same port fails with 40106.
	 */
	void bindPort(int port, SocketListener listener) {
		if (isShutdown()) {
			listener.setResult(this, "intercom2");
			return;
		}
		if (listenersByPort.containsKey(new Integer((0xFFFF & port)))) {
			listener.failWithMessage(40106,
					"intercom2:" + (0xFFFF & port) + " already bound");
			return;
		}
		Integer holder = new Integer((0xFFFF & port));
		listenersByPort.put(holder, listener);
		/* The listener removes its port entry through this task. */
		listener.addCompletion(TaskFactory
				.createRemoveTask(listenersByPort, holder));
	}

	/**
	 * Looks up the port as given, without the 0xFFFF mask that bindPort applies. The port counts
	 * as free if no listener is stored or the stored one reports isReady2.
	 */
	boolean isPortFree(int i_octoport) {
		SocketListener octoSocket = (SocketListener) listenersByPort.get(i_octoport);
		if (octoSocket == null)
			return true;
		else
			return octoSocket.isReady2();
	}

	/**
	 * A bound listener is given the callback through onEvent. Otherwise the callback gets a "No
	 * listener" message.
	 */
	void replyNoListener(ConnectionHandler callback, int port) {
		SocketListener listener = (SocketListener) listenersByPort
				.get(new Integer(port));
		if (listener == null) {
			callback.onMessage("No listener on octoport " + (port));
		} else {
			listener.onEvent(callback);
		}
	}

	/**
	 * Creates a PeerConnectionTask on first request, but only for names in config.peers. It is
	 * added as a child and cached, and unknown names return null.
	 */
	PeerConnectorBase findService(String name) {
		PeerConnectorBase rv = (PeerConnectorBase) servicesByName.get(name);
		if (rv == null) {
			if (config.peers.containsKey(name)) {
				rv = new PeerConnectionTask(this, name);
				addChildLater(rv);
				servicesByName.put(name, rv);
			} else {
				rv = null;
			}
		}
		return rv;
	}

	/**
	 * Starts a handshake on the given connection.
	 * 
	 * @see prirono.EventListener#onEvent(prirono.ConnectionHandler)
	 */
	@Override
	public void onEvent(ConnectionHandler e) {
		Intercom2Handshake handshake = new Intercom2Handshake(this, e);
		addChildLater(handshake);
		handshake.start();
	}

	/**
	 * The started flag makes sure the delegating worker is created and added only once.
	 */
	void start4() {
		if (!started) {
			started = true;
			DelegatingSyncComponent worker = component.getOrCreateEventQueue()
					.delegateFor(component.getTimebase().withBase("Intercom2"));
			addChildLater(worker);
		}
	}

	/**
	 * Listeners are closed before services are failed, and the superclass runs last.
	 */
	@Override
	protected void onPrepare() {
		closeListeners();
		broadcast(Collection.EMPTY, getStopReason());
		super.onPrepare();
	}

	private void closeListeners() {
		SocketListener[] values = new SocketListener[listenersByPort.size()];
		listenersByPort.values(values);
		ChildrenUtil.completeArray(values);
	}

	/**
	 * Reads config through getConfig, which holds configLock. True for configured peers and for
	 * the local name.
	 */
	public boolean hasService(String name) {
		IntercomConfig cfg = getConfig();
		return cfg.peers.containsKey(name) || cfg.localName.equals(name);
	}
}
