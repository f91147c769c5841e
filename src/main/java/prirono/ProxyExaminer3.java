/*
 * Times proxy examinations with a separate backoff for each of two examine queues. The constructor
 * starts a tick component, registers finalizers that stop it and remove the pending listener,
 * builds the queues and their backoffs, and then runs examineAction directly. scheduleExamination
 * lets the lowest-indexed non-empty queue set the next examineCheckAction time from its backoff.
 * When every queue is empty it drops examineCheckAction and returns to a two-minute examineAction
 * timer. Static accessors let the task classes read and change the private state.
 */
package prirono;

import prirono.collect.util.Bag;
import prirono.syncexec2.Listener;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.SyncTSDelegate;
import prirono.syncexec2.TimedOperation;
import prirono.util.Backoff;
import prirono.util.ListenerList;
import prirono.util.CharsetUtil;
import prirono.util.DurationFormatter;
import prirono.util.ExpSequence;
import prirono.util.TaskFactory;

/**
 * Schedules proxy examinations, backing off separately for each examination
 * queue.
 */
public final class ProxyExaminer3 extends
		TimedOperation {

	public final ListenerList backoffTracker = new ListenerList();
    private long nextExamineTime;

    private ProxyExaminer4 owner;
    public LongPair2 status = LongPair2.ZERO_PAIR;
    private final Bag proxyQueue = new Bag();
	private ProxyConfig activeProxy=null;

   /**
    * Posts a ReleaseTask on this examiner's component and returns a delegate on the caller's
    * component. The delegate runs a ReleaseTask2, wrapped as an action of this component, when it
    * is ready.
    */
   public Listener openProxy(final SyncTSComponent component,
            final int port, final String targetInfo) {
		this.component.scheduleMT(new ReleaseTask(this, targetInfo, port));
		final SyncTSDelegate listener = new SyncTSDelegate(component);
		listener.runOrDefer(this.component
		        .toAction(new ReleaseTask2(this, targetInfo, port)));
		return listener;
	}

	private final Runnable examineAction = new ResetBackoffTask(this);
	private final Runnable examineCheckAction = new ExaminationTimeoutTask(this);
	private final Runnable successAction = new ProxyRecheckTask(this);
	private final Runnable pendingAction = new ProxyPendingTask(this);

	private Bag[] examineQueues;
	private Backoff[] retryDelays;

	ProxyExaminer3(final SyncTSComponent startingComponent,
	        final ProxyExaminer4 owner1,
                final ComponentProvider circuitService) {
		super(startingComponent);
		this.owner = owner1;
		// activeProxy starts from the owner's current result and is replaced only by
		// setActiveProxy or updateProxy.
		activeProxy = owner1.getResult().proxy;
		final ChannelWriter r = circuitService.createComponent(startingComponent.toAction(new TickTask(
		        this)));
		addFinalizer(TaskFactory.createRegistryStopTask(r));
		r.start();
		addFinalizer(this.owner.pending.addListener(startingComponent
		        .toAction(this.pendingAction)));
		// Two queues, each with its own backoff at the same index.
		final int codeTab = 2;
        this.examineQueues = new Bag[codeTab];
		for (int i = 0; i < codeTab; ++i) {
			this.examineQueues[i] = new Bag();
        }
        this.retryDelays = new Backoff[codeTab];
		// Queue 0 uses geometric(5000, 60000, 20, 10) and queue 1 uses geometric(120000, 600000,
		// 6, 10); 10 * 6 * 2 * 1000 is 120000.
		this.retryDelays[0] = ExpSequence.geometric(5000, 60 * 1000, 20, 10);
		this.retryDelays[1] = ExpSequence.geometric(10 * 6 * 2 * 1000,
				10 * 60 * 1000, 6, 10);
		// Runs last, after the queues and backoffs exist.
		this.examineAction.run();
	}

	static Backoff[] getRetryDelays(final ProxyExaminer3 this1) {
		return this1.retryDelays;
	}

	static ProxyConfig getActiveProxy(final ProxyExaminer3 examiner) {
		return examiner.activeProxy;
	}

	/**
	 * The first non-empty queue wins and the method returns. For example, with queue 0 empty and
	 * queue 1 non-empty, examineCheckAction is scheduled at nextExamineTime plus queue 1's next
	 * backoff step, and examineAction is cancelled.
	 */
	private void scheduleExamination() {
		for (int i = 0; i < this.examineQueues.length; ++i) {
			if (this.examineQueues[i].isEmpty()) {
				continue;
            }
            final Bag set = this.examineQueues[i];
            cancelTask(this.examineAction);
			final long nextTime = nextExamineTime
					+ this.retryDelays[i].next();
			Logger.logLevel("Will make a proxy examination in time "
					+ DurationFormatter.formatDurationLong(nextTime
					- this.component.currentTimeMillis()) + " due to "
					+ CharsetUtil.describe(set.entries()), 15, "pxy.back");
			scheduleTaskWithCode(nextTime, 0, this.examineCheckAction);
			return;
		}
		// This path is reached only when every queue is empty. A pending check is cancelled, and
		// examineAction is rescheduled with 120000 ms (1000 * 60 * 2).
		if (component.isScheduled(this.examineCheckAction)) {
			Logger.logLevel("We have success now; so we will no longer make proxy examinations", 15, "pxy.back");
			cancelTask(this.examineCheckAction);
		}
        scheduleTimeoutTask(1000 * 60 * 2, this.examineAction);
    }

	static void setActiveProxy(final ProxyExaminer3 examiner, final ProxyConfig proxy1) {
		examiner.activeProxy = proxy1;
	}

	static ProxyExaminer4 getOwner(final ProxyExaminer3 examiner) {
		return examiner.owner;
	}

	static void runUpdateProxy(final ProxyExaminer3 examiner) {
		examiner.updateProxy();
	}

	static void scheduleAt(final ProxyExaminer3 examiner, final long s2, final Runnable task) {
		examiner.scheduleTimeoutTask(s2, task);
	}

	static void setNextExamineTime(final ProxyExaminer3 examiner, final long nextTime) {
		examiner.nextExamineTime = nextTime;
	}

	static void runScheduleExamination(final ProxyExaminer3 examiner) {
		examiner.scheduleExamination();
	}

	static Bag[] getExamineQueues(final ProxyExaminer3 examiner) {
        return examiner.examineQueues;
    }

	/**
	 * Returns examineCheckAction, not successAction.
	 */
	static Runnable getSuccessAction(final ProxyExaminer3 examiner) {
        return examiner.examineCheckAction;
    }

    static Bag getPendingSet(final ProxyExaminer3 examiner) {
		return examiner.proxyQueue;
	}

    /**
     * Only reports whether the object is scheduled; it does not remove anything.
     */
    static boolean removeRecheckTask(final ProxyExaminer3 examiner, final Runnable object) {
        return examiner.component.isScheduled(object);
    }

    /**
     * Runs the object immediately through runImmediately.
     */
    static void cancelCheckTask(final ProxyExaminer3 examiner, final Runnable object) {
        examiner.runImmediately(object);
    }

    /**
     * Returns successAction, the ProxyRecheckTask.
     */
    static Runnable getCancelAction(final ProxyExaminer3 examiner) {
        return examiner.successAction;
    }

	/**
	 * Waits on the owner until its nextTime, then adopts the proxy of the returned result.
	 */
	private void updateProxy() {
		applyResult(this.owner.waitUntil(this.component, this.owner.nextTime()));
    }

	private void applyResult(final ConnectResult next) {
		activeProxy = next.proxy;
	}
}
