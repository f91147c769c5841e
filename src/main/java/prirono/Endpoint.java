/*
 * Holds one endpoint's identity, its counters and flags, and two pairs of handler and listener
 * plus a listener list. The handler and listener fields are read and written under a shared
 * Monitor, while name and endpointInfo are plain package fields read without it. The id comes from
 * the class-load time and a random part.
 */
package prirono;

import prirono.util.AtomicFlag;
import prirono.util.ByteOrderUtil;
import prirono.util.EventCounter;
import prirono.util.LongCounter;

public final class Endpoint implements Endpoint2 {
	/**
	 * Taken once when the class loads, so every endpoint shares the same base.
	 */
	private static final long startTime = System.currentTimeMillis();
	String name;
	ConnectionOptions endpointInfo;
	/**
	 * Guards the handler and listener fields and the listener list; getId, getName and getEndpoint
	 * do not take it.
	 */
	private final Monitor lock = Monitor.create(this);
	/**
	 * startTime times 1000 plus ByteOrderUtil.random.nextInt(1000); for example, a startTime of 5
	 * gives an id from 5000 to 5999.
	 */
	private final long id = startTime * 1000L + ByteOrderUtil.random.nextInt(1000);
	public final LongCounter timer = new LongCounter(0L);
	public final EventCounter eventQueue = new EventCounter();
	/**
	 * Starts true, while outboundQueue and controlQueue start false.
	 */
	public final AtomicFlag inboundQueue= new AtomicFlag(true);
	private ResultCallback primaryHandler = new LogFormatter2();
	private LogSink primaryListener = new NoopListener();
	public final AtomicFlag outboundQueue = new AtomicFlag(false);
	private ResultCallback secondaryHandler = new LogFormatter3();
	private LogSink secondaryListener = new NoopListener();
	public final AtomicFlag controlQueue = new AtomicFlag(false);
	private final ListenerList listeners = new ListenerList();

	public ResultCallback getPrimaryHandler() {
		synchronized (lock) {
			return primaryHandler;
		}
	}
	
	public static long getStartTime() {
		return startTime;
	}
	
	@Override
	public long getId() {
		return id;
	}
	
	@Override
	public void addListener(LogSink logListener) {
		synchronized (lock) {
			listeners.add(logListener);
		}
	}

	public void setSecondaryListener(LogSink listener) {
		synchronized (lock) {
			this.secondaryListener = listener;
		}
	}

	public LogSink getPrimaryListener() {
		synchronized (lock) {
			return primaryListener;
		}
	}

	public void setPrimaryListener(LogSink listener) {
		synchronized (lock) {
			this.primaryListener = listener;
		}
	}

	/**
	 * Returns the ListenerList field itself, so the caller sees later additions; the lock covers
	 * only the read of the reference.
	 */
	public LogSink getListeners() {
		synchronized (lock) {
			return listeners;
		}
	}

	public ResultCallback getSecondaryHandler() {
		synchronized (lock) {
			return secondaryHandler;
		}
	}

	public LogSink getSecondaryListener() {
		synchronized (lock) {
			return secondaryListener;
		}
	}

	/**
	 * name and endpointInfo are set from within the package and read without the lock.
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public ConnectionOptions getEndpoint() {
		return endpointInfo;
	}
		
}
