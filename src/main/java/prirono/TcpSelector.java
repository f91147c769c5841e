/*
 * Drives TCP socket operations from a SelectorThread started in the constructor. run dispatches
 * the ready entries handed to it, first telling listener their count, and releases idleWaiter when
 * done. Runnables are queued in runQueue under lock, which wakes the pending callback. Shutdown
 * through adjustReason sets the status, runs the active callback and dispatches every registered
 * operation with ready ops -1 and the stop reason. Static accessors let other classes of the
 * package set the callbacks, enqueue work and end the selector.
 */
package prirono;

import java.io.IOException;

import prirono.collect.util.Collection;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.syncexec2.RunnableSet;
import prirono.syncexec2.ShutdownOperation;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusFactory;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.CachedResult;
import prirono.syncexec2.ThrottledRunner;
import prirono.util.IdleLatch;

/**
 * Selector for TCP sockets. Dispatches the selected entries and runs queued operations on its own thread.
 */
public final class TcpSelector extends ShutdownOperation implements Runnable, CachedResult {
	/**
	 * A single shared status, handed out through getFatalError.
	 */
	private static final Status fatalError=StatusFactory.createStatus(40107, "Fatal problem with TcpSelector");
	
	/**
	 * Woken whenever a task is queued; set only through setPendingCallback.
	 */
	private FetchingComponent pendingCallback;
	/**
	 * Woken by notifyCallback and executed during shutdown; set only through setActiveCallback.
	 */
	private FetchingComponent activeCallback;
	
	/**
	 * Told how many entries are about to be dispatched.
	 */
	Acceptor listener;
	
	/**
	 * Entries to dispatch on the next run.
	 */
	Collection entries;
	
	/**
	 * Operations waiting to be run by the selector.
	 */
	RunnableSet runQueue;
	
	boolean closed=false;
	/**
	 * Released when a dispatch run has finished.
	 */
	final IdleLatch idleWaiter=new IdleLatch();
	final Monitor lock;
	/**
	 * The currently registered operations.
	 */
	final HashObjectSet registrations;
	/**
	 * True while entries are being dispatched.
	 */
	boolean dispatching = false;
	final TcpSocketFactory config;
	final NetworkTransport transport;
	
	final ThrottledRunner wakeup;
	
	SelectorThread helper;
	
	@Override
	public void run() {
		if (listener != null) listener.accept(entries.size());
		
		dispatching = true;
		IIterator i=entries.iterator();
		// The loop stops early if the selector finishes mid-run; each entry's status becomes its
		// operation's ready ops before dispatch.
		while(i.hasNext2() && !isDone()){
			AbstractTask task=(AbstractTask)i.next();
			
			PendingOperation operation=(PendingOperation)task.getValue();
			operation.setReadyOps(task.getStatus());
			operation.dispatch();
		}
		dispatching = false;
		// entries is cleared and idleWaiter released even when the loop stopped early.
		entries = null;
		idleWaiter.release();
	}
	
	@Override
	protected Object adjustReason(int code, Object body) {
		synchronized (lock) {
			setStatus(code, body);
			FetchingComponent active = activeCallback;
			if (active != null) {
				active.execute();
			}
			// Under lock, every registration gets the stop reason and ready ops -1, so each is
			// dispatched once more and sees the shutdown.
			Object[] regs = registrations.keys();
			for (int i = 0; i < regs.length; i++) {
				PendingOperation reg = (PendingOperation) regs[i];
				reg.result = getStopReason();
				reg.setReadyOps(-1);
				reg.dispatch();
			}
		}
		return super.adjustReason(code, body);
	}
	
	/**
	 * Queues an operation to be run by the selector and wakes the pending callback, if any.
	 */
	private void queueTask(Runnable operationFinishing) {
		synchronized (lock) {
			// runQueue is created lazily on the first queued task.
			if (runQueue == null) runQueue = new RunnableSet();
			runQueue.addChecked(operationFinishing);
			if (pendingCallback != null) pendingCallback.wakeup();
		}
	}
	
	@Override
	public boolean isAlive() {
		return hasRunningStatus();
	}

	/**
	 * wakeup is queued first. idleWaiter is added as a completion so that waiters are also
	 * released on shutdown. The thread starts only if addPreventor accepts this selector.
	 */
	public TcpSelector(TcpSocketFactory cfg, SyncTSComponent component) throws IOException {
		super(component);
		lock = Monitor.create(this + " select");
		registrations = new HashObjectSet();
		config = cfg;
		transport = config.owner;
		
		wakeup = new ThrottledRunner(component);
		queueTask(wakeup);
		addCompletion(idleWaiter);
		
		helper=new SelectorThread(this);
		if (addPreventor(this)) helper.start();
	}
	
	private void notifyCallback() {
		FetchingComponent curView = activeCallback;
		if(curView != null) curView.wakeup();
	}
	
	/**
	 * Opens a new TCP socket handled by this selector.
	 */
	public TcpSocket openSocket() throws IOException {
		return new TcpSocket(this, transport.newChannel(), false);
	}
	
	@Override
	public void register(SyncStatus future) {
		// Acts only while running, so a second call has no effect: it swaps the status, wakes the
		// active callback and shuts down with the given status.
		if (isRunning()) {
			swapStatus(10007);
			notifyCallback();
			shutdownWith((Status) future);
		}
	}
	
	static void setPendingCallback(TcpSelector selector, FetchingComponent callback) {
		selector.pendingCallback = callback;
	}
	
	static void finishSelector(TcpSelector selector, Object result) {
		selector.allowShutdown(result);
	}
	
	static void enqueue(TcpSelector selector, Runnable task) {
		selector.queueTask(task);
	}
	
	static FetchingComponent getPendingCallback(TcpSelector selector) {
		return selector.pendingCallback;
	}
	
	@Override
	public String toString() {
		return "TCP selector for " + component;
	}
	
	static boolean abortSelector(TcpSelector selector, Status status) {
		return selector.shutdownWith(status);
	}
	
	public TcpSocket openSocketTo(boolean direct, EndPoint destination) throws IOException {
		return new TcpSocket(this, transport.connectChannel(direct, destination), false);
	}
	
	static void setActiveCallback(TcpSelector selector, FetchingComponent callback) {
		selector.activeCallback = callback;
	}
	
	public ListeningSocket openStream(EndPoint from, boolean direct) throws IOException {
		return new ListeningSocket(this, transport.listenChannel(from, direct));
	}
	
	static void wakeActive(TcpSelector selector) {
		selector.notifyCallback();
	}
	
	static Status getFatalError() {
		return fatalError;
	}
}
