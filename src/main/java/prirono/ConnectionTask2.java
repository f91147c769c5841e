/*
 * Component task that keeps a proxy session going for a StateManager: it listens to the request's
 * subscriptions and to the proxy examiner's backoff tracker, and helper runnables retry or
 * reconnect. AutoRetryTask, ConnectTrigger and ReconnectRunner reach its private state through the
 * static accessors. Two Listener slots are kept: listener for the latest state subscription and
 * currentTask for the open proxy session. onState and connect stop the old occupant of their slot
 * before registering the new one as a child task.
 */
package prirono;

import prirono.syncexec2.Listener;
import prirono.syncexec2.RunnableComponent;
import prirono.util.Timer;

public final class ConnectionTask2 extends RunnableComponent {
	public ConnectionTask2(final StateManager request, final Timer loader, final String proxyName, final int retries) {
		super(request.getComponent());
		this.loader = loader;
		this.request = request;
		this.retries = retries;
		this.proxyName = proxyName;
		// The proxy examiner is reached through the clock timer's owner table; connect opens
		// sessions through it.
		this.timeRequester = this.component.getClockTimer().getOwnerTable().getProxyExaminer();
		// The auto-retry task listens to subscriptions and the reconnect task, wrapped for this
		// component, to the backoff tracker; the returned registrations are kept with addRunnable.
		this.addRunnable(this.request.subscriptions.addListener(this.autoRetryTask));
		this.addRunnable(this.timeRequester.backoffTracker.addListener(this.component.wrapTask(this.reconnectTask)));
		// The auto-retry task is also queued right away, so it runs once without waiting for
		// either event.
		this.component.enqueueReady(this.autoRetryTask);
	}

	/**
	 * The new subscription is made before the old listener is stopped, and then joined as a child
	 * task.
	 */
	private void onState(final LongPair2 state) {
		final Listener md1 = this.request.subscribe(state);
		if (this.listener != null) {
			this.listener.requestStop();
		}
		this.listener = md1;
		this.addChildTask(this.listener);
	}

	static Runnable connectTriggerTaskOf(final ConnectionTask2 task) {
		return task.connectTriggerTask;
	}

	static ProxyExaminer3 timeRequesterOf(final ConnectionTask2 task) {
		return task.timeRequester;
	}

	static void scheduleDelayed(final ConnectionTask2 task, final long delay, final int kind, final Runnable runnable) {
		task.scheduleAtPriority(delay, kind, runnable);
	}

	/** True while runnable is still scheduled on the component. */
	static boolean atomicDelay(final ConnectionTask2 task, final Runnable runnable) {
		return task.cancelRunnable(runnable);
	}

	static void onCancelled(final ConnectionTask2 task, final Runnable runnable) {
		task.forgetRunnable(runnable);
	}

	static void submit(final ConnectionTask2 task, final Runnable runnable) {
		task.postRunnable(runnable);
	}

	static int retriesOf(final ConnectionTask2 task) {
		return task.retries;
	}

	/**
	 * Replaces the session without stopping the old one or adding the new one as a child, unlike
	 * connect.
	 */
	static void setCurrentTask(final ConnectionTask2 task, final Listener currentTask) {
		task.currentTask = currentTask;
	}

	static void onState(final ConnectionTask2 task, final LongPair2 state) {
		task.onState(state);
	}

	static StateManager requestOf(final ConnectionTask2 task) {
		return task.request;
	}

	static Timer loaderOf(final ConnectionTask2 task) {
		return task.loader;
	}

	static boolean attachListener(final ConnectionTask2 task, final Listener listener) {
		return task.addChildTask(listener);
	}

	/** The task stands for its connection: the session it opened through the proxy examiner. */
	static ConnectionTask2 getConnection(final ConnectionTask2 task) {
		return task;
	}

	/**
	 * False before the first connect and once the session stops running.
	 */
	boolean isConnected() {
		return currentTask != null && currentTask.isRunning();
	}

	/**
	 * Opens a new session in place of one that is gone. The examiner picks the route itself, so the
	 * local address is only logged.
	 */
	static void connect(final ConnectionTask2 task, final IpAddress2 local) {
		if (task.currentTask != null)
			task.currentTask.requestStop();
		Logger.logLevel(task.proxyName + ": connecting from " + local, 15, "BackgSAuto");
		// Every session gets the retry count and proxy name given at construction.
		task.currentTask = task.timeRequester.openProxy(task.component, task.retries, task.proxyName);
		task.addChildTask(task.currentTask);
	}

	static String proxyNameOf(final ConnectionTask2 task) {
		return task.proxyName;
	}

	static Listener currentTaskOf(final ConnectionTask2 task) {
		return task.currentTask;
	}

	static boolean schedule(final ConnectionTask2 task, final Runnable runnable) {
		return task.component.scheduleMT(runnable);
	}

	/**
	 * Latest subscription from onState; null until the first state.
	 */
	private Listener listener;

	/**
	 * Session from connect or setCurrentTask; null until then.
	 */
	private Listener currentTask;

	private final Runnable autoRetryTask = new AutoRetryTask(this);

	private final Runnable connectTriggerTask = new ConnectTrigger(this);

	private final Runnable reconnectTask = new ReconnectRunner(this);

	private Timer loader;

	private StateManager request;

	private int retries;

	private String proxyName;

	private ProxyExaminer3 timeRequester;
}
