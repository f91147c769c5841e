/*
 * Demultiplexes datagrams from one underlying socket to per-octoport DatagramSocketBase listeners
 * kept in a map guarded by lock, using a header of sender octoport then destination octoport. The
 * handler socket is either passed in (which allows dynamic allocation) or created from the stream
 * factory when the scheduled run first executes. Its connect and completion both call run again,
 * which reattaches the listeners or adopts the handler's failure. register, unregister and
 * allocatePort maintain the map and two generations of recently freed ports. Shutdown through
 * transformStatus detaches every listener and notifies each one.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.HashObjectSet;
import prirono.syncexec2.Linkable;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusFactory;
import prirono.util.BufferEmptyException;
import prirono.util.DurationFormatter;
import prirono.util.OctoBuffer;

/**
 * Dispatches octograms received on a datagram socket to the listener registered for their octoport.
 * Octograms for an octoport without a listener are rejected.
 */
public final class OctogramDispatcher extends DeferredRunnableComponent implements ResultListener, Runnable {
	/**
	 * Which transport we communicate through
	 */
	DatagramSocketBase handler=null;
	/**
	 * Registered listeners by octoport.
	 */
	private final HashMap listeners=new HashMap();
	/**
	 * Guards listeners, both freed-port sets and lookupKey.
	 */
	private final Monitor lock;
	/**
	 * A single mutable key reused for every lookup, so it may only be changed and read while
	 * holding lock.
	 */
	private final ShortKey lookupKey;
	/**
	 * Ports freed since the last rollover; at 256 entries this set becomes retiredPorts and the
	 * older retired set is dropped. A freed port therefore stays out of allocation until the
	 * second rollover after it was freed.
	 */
	private HashObjectSet activePorts = new HashObjectSet();
	private HashObjectSet retiredPorts = new HashObjectSet();
	public final Runnable cleanupTask=new TimeoutTask(this);
	
	private final SocketSystem context;
	private final AbstractStreamFactory address;
	/**
	 * True only when built around an existing socket; otherwise allocatePort refuses requests with
	 * peer set.
	 */
	private final boolean dynamic;
	
	@Override
	public void onResult(ReceivedDatagram msg) {
		short clientPort, port;
		// Reads the sender's octoport and then the destination octoport; a datagram too short for
		// both is logged and recycled.
		try {
			clientPort = msg.getDataView().readShort2();
			port = msg.getDataView().readShort2();
		} catch (BufferEmptyException i) {
			if (context.config.logEnabled) {
				Logger.logWithSource("Dropping " + msg + ": Too short for octogram header",null,15,"socksys");
			}
			msg.recycle();
			return;
		}
		DatagramSocketBase socket;
		
		// The lookup happens under lock because lookupKey is shared with register, unregister and
		// allocatePort.
		synchronized (lock){
			lookupKey.value = port;
			socket = (DatagramSocketBase)listeners.get(lookupKey);
		}
		if (socket == null) {
			// An empty octogram to an unbound port (logged as a RESET, or as a discardgram for
			// octoport 9) is recycled without any reply.
			if(msg.getDataView().isEmpty()) {
				if (port == 9) {
					Logger.logLevel("Received discardgram " + msg + " (from octoport " + clientPort + ")",15,"socksys");
				} else if (context.config.logEnabled) {
					Logger.logWithSource("Discarding RESET " + msg + ": No listener on octoport " + port,null,15,"socksys");
				}
				msg.recycle();
			} else {
				if (context.config.logEnabled) {
					Logger.logWithSource("Rejecting " + msg + ": No listener on octoport " + port,null,15,"socksys");
				}
				// A non-empty octogram to an unbound port is answered by reusing the received
				// buffer: it is reset and refilled with the transport header and the two ports
				// swapped, with no payload, which is the empty form handled above.
				OctoBuffer replyBuffer = msg.getDataView();
				replyBuffer.reset();
				handler.writeHeader(replyBuffer);
				replyBuffer.appendShort(port);
				replyBuffer.appendShort(clientPort);
				msg.parse(replyBuffer);
				msg.recycle();
			}
		} else {
			// The ports are appended to payloadBuffer as destination then sender before the
			// datagram is attached to its listener.
			msg.protocol = socket;
			msg.cachedKey = null;
			msg.payloadBuffer.appendShort(port);
			msg.payloadBuffer.appendShort(clientPort);
			msg.attach(socket);
		}
	}
	
	@Override
	public void run() {
		// handler is null only after the factory constructor, which schedules this run to create
		// it and register for its connect and completion.
		if (handler == null) {
			handler = address.createWithSettings(component.getClockTimer(), this);
			addChildTask(handler);
			handler.whenConnected((Runnable) this);
			handler.addCompletion((Runnable) this);
		} else if (isRunning()) {
			if (handler.isShutdown())
				takeOverStatus(handler, "octogram-base");
			else if (handler.isRunning()) {
				// Listeners are copied under lock and attached outside it, so attachTo never runs
				// while lock is held.
				startIfIdle();
				Object[] entities;
				int i;
				synchronized (lock) {
					entities = listeners.values();
					i = 0;
				}
				while (i < entities.length) {
					((DatagramSocketBase) entities[i]).attachTo(this, "octogram");
					i++;
				}
			}
		}
	}
	
	/**
	 * Wraps an existing socket: this becomes its result listener, and run is called again when the
	 * socket connects or completes.
	 */
	OctogramDispatcher(NetContext link, DatagramSocketBase tp) {
		super(link.component);
		context = link.owner;
		lock = Monitor.create(this);
		lookupKey = new ShortKey();
		address = tp.getEndpoint2();
		handler = tp;
		dynamic=true;
		tp.setListener((ResultListener) this);
		addChildTask(handler);
		handler.whenConnected((Runnable) this);
		handler.addCompletion((Runnable) this);
	}
	
	/**
	 * Unregisters the listener of an octoport, if it is the given one. The port is kept out of dynamic allocation
	 * for a while. Once no listeners are left, the cleanup task is posted.
	 */
	void unregister(int port, DatagramSocketBase target) {
		if (context.config.logEnabled) Logger.logLevel("Unregistering octoport " + port + " on " + address,15,"socksys");
		
		synchronized (lock) {
			lookupKey.value = (short) port;
			// Only the current owner may unregister, so a stale socket whose port has since been
			// re-registered with override leaves the new listener in place.
			if (listeners.get(lookupKey) != target) {
				if (context.config.logEnabled) Logger.logLevel(target + " wants to unregister, but we have " + listeners.get(lookupKey),15,"socksys");
				return;
			}
			// The key object stored in the map is kept, not lookupKey, because later lookups
			// overwrite lookupKey.
			activePorts.add(listeners.getKey(lookupKey));
			listeners.remove(lookupKey);
			if (activePorts.size() >= 256) {
				retiredPorts = activePorts;
				activePorts = new HashObjectSet();
			}
			
			// cleanupTask is posted outside the lock, and only once the last listener has gone.
			if (!listeners.isEmpty()) return;
		}
		component.scheduleMT(cleanupTask);
	}
	
	boolean register(int port, DatagramSocketBase target, boolean overrideExisting) {
		if (!isRunning()) {
			Logger.logLevel("Attempt to register in shut-down dispatcher for " + address,5,"socksys");
			return false;
		}
		// A fresh key is needed because this one is stored in the map and must not change
		// afterwards.
		ShortKey nl = new ShortKey();
		nl.value = (short) port;
		String reopened = "";
		synchronized (lock) {
			// The port already has a listener
			if (listeners.containsKey(nl)) {
				if (overrideExisting) {
					reopened = "Re-";
				} else {
					Logger.logLevel("Cannot register " + address + ":" + port + " -- already bound",10,"socksys");
					return false;
				}
			}
			
			// Replaces any previous listener
			listeners.put(nl, target);
		}
		if (context.config.logEnabled) Logger.logLevel(reopened + "Registered octoport " + port + " on " + address,15,"socksys");
		target.attachTo(this, "octogram");
		return true;
	}
	
	/**
	 * Takes context.datagramStreams before lock. In cleanup mode it gives up if listeners came
	 * back, and reposts cleanupTask after the handler's positive delay. Otherwise it drops this
	 * dispatcher from context.counters only if still mapped to it, asks the handler to shut down,
	 * and returns the removed listeners.
	 */
	private DatagramSocketBase[] detachListeners(boolean onCleanup) {
		synchronized (context.datagramStreams) {
			
			DatagramSocketBase[] toKill;
			synchronized (lock) {
				if (onCleanup && !listeners.isEmpty()) {
					return null;
				}
				toKill = new DatagramSocketBase[listeners.size()];
				listeners.values(toKill);
				listeners.clear();
			}
			if (onCleanup) {
				int maxDelay = handler.getAvailable(component.currentTime());
				if (maxDelay > 0) {
					if (context.config.logEnabled) Logger.logLevel("Octograms on " + address + " may shut down in " + DurationFormatter.formatDuration(maxDelay),15,"socksys");
					component.scheduleAfterDelay((long) maxDelay, cleanupTask);
					return null;
				}
			}
			if (context.counters.get(address) == this) context.counters.remove(address);
			
			statusCode = 10007;
			if (handler != null) handler.requestShutdown();
			return toKill;
		}
	}
	
	
	/**
	 * Uses detachListeners(false), which never returns null because both early returns need
	 * onCleanup. Each detached listener is then told of the shutdown through a status named
	 * "octogram".
	 */
	@Override
	protected Object transformStatus(int code, Object body) {
		component.unschedule(cleanupTask);
		DatagramSocketBase[] toKill=detachListeners(false);
		Logger.logLevel("Octograms on " + address + " shuts down with " + body,15,"socksys");
		Object reason=super.transformStatus(code,body);
		setStatus(code,reason);
		
		if (toKill.length != 0) {
			Status status = StatusFactory.fromContextNamed(this, "octogram");
			for (int i = 0; i < toKill.length; i ++) {
				toKill[i].notifyShutdown(status);
			}
		}
		return reason;
	}
	
	/**
	 * Picks an octoport that is neither registered nor recently unregistered.
	 *
	 * @return the octoport, or 0 if none could be allocated
	 */
	int allocatePort(boolean peer, ShortGenerator pg) {
		// A request with peer set on a non-dynamic dispatcher returns 0 without any lookup.
		// Otherwise the generator is advanced until a port is found that is neither bound nor in
		// either freed set, capped by the 21834 total.
		if (!peer || dynamic) {
			synchronized (lock) {
				if ((listeners.size() + activePorts.size() + retiredPorts.size()) < 21834) {
					lookupKey.value = pg.currentValue();
					while (listeners.containsKey(lookupKey) || activePorts.containsKey(lookupKey) || retiredPorts.containsKey(lookupKey)) {
						lookupKey.value = pg.nextValue();
					}
					return lookupKey.value;
				}
				Logger.logLevel(
						"Very many octoports on " + address + " in use; rejecting new dynamic port request",
						138,
						"socksys");
			}
		}
		return 0;
	}
	
	
	/**
	 * No handler exists yet; run is scheduled to create it from the factory, and dynamic
	 * allocation stays off.
	 */
	OctogramDispatcher(NetContext link, AbstractStreamFactory csef) {
		super(link.component);
		context = link.owner;
		lock = Monitor.create(this);
		lookupKey = new ShortKey();
		address = csef;
		dynamic=false;
		component.scheduleMT(this);
	}
	
	static boolean finishDispatcher(OctogramDispatcher dispatcher, int code) {
		return dispatcher.shutdownWithCode(code);
	}
	
	static DatagramSocketBase[] detach(OctogramDispatcher dispatcher, boolean onCleanup) {
		return dispatcher.detachListeners(onCleanup);
	}
}
