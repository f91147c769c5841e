/*
 * Keeps a time-getting session running for an NtpClock. onInit adds a ConnectionTask2 child whose
 * timer follows an exponential sequence built from 5000, 3600000 and 2.5. startSession creates a
 * TimeGetter only while session is null: it starts it, adds it as a child and attaches a
 * ReconnectTask completion. Static accessors let helper classes read or replace the session, read
 * the delay and runnable, and schedule work on this component.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.syncexec2.SyncTSComponent;

/**
 * Component that keeps a time getter session running.
 */
public final class TimeSyncComponent extends prirono.syncexec2.RunnableComponent {

    final StateManager stateManager;
    /** The source of time. */
    private final NtpClock timeSource;
    private TimeGetter session;

    private final Runnable timeRunnable = new DrainTask3(this);

    final HashMap pending5 = new HashMap();

    /** The clock's SyncListeners, added by NtpClock. */
    final prirono.collect.util.CircularArrayList listeners = new prirono.collect.util.CircularArrayList();

    /**
     * Initialize the TimeSyncComponent
     */
    TimeSyncComponent(NtpClock timeSource, SyncTSComponent parent) {
        super(parent);
        this.timeSource = timeSource;
        stateManager = new EntityHandler(this, parent);
    }

    /**
     * Starts the time getter session if none exists.
     */
    private void startSession() {
        if (session != null) {
            return;
        }
        // The next proxy pair is taken before the session starts and handed to the ReconnectTask
        // run when the session completes.
        LongPair2 rp = component.getClockTimer().getOwnerTable().nextProxy();
        session = new TimeGetter(this, component);
        session.start();
        addChildTask(session);
        session.addCompletion(new ReconnectTask(this, rp));
    }

    @Override
    protected void onInit() {
        ConnectionTask2 pool = new ConnectionTask2(stateManager, buildTimer(timeSource.timeSource),
                "TimeGetter", 1);
        addChildTask(pool);
    }

    private static prirono.util.Timer buildTimer(TimeSource3 timeSource) {
        return new prirono.util.TimerImpl(null, timeSource,
                prirono.util.ExpSequence.exponential(5000, 3600000, 2.5), 1L, true);
    }

    static NtpClock getTimeSource(TimeSyncComponent timeGetter) {
        return timeGetter.timeSource;
    }

    static int getDelay(TimeSyncComponent localTimeValue) {
        return localTimeValue.currentDelay();
    }

    static Runnable getRunnable(TimeSyncComponent localTimeValue) {
        return localTimeValue.timeRunnable;
    }

    static void setSession(TimeSyncComponent localTimeValue, TimeGetter listeningSession) {
        // Setting session to null lets the next startIfNeeded create a fresh TimeGetter.
        localTimeValue.session = listeningSession;
    }

    /** A scuttled getter is watched by this component until it ends. */
    static void addScuttled(TimeSyncComponent localTimeValue, TimeGetter2 scuttled) {
        localTimeValue.addChildTask(scuttled);
    }

    static void startIfNeeded(TimeSyncComponent localTimeValue) {
        localTimeValue.startSession();
    }

    /**
     * The delay comes from the clock's time until its next recheck.
     */
    private int currentDelay() {
        return timeSource.timeUntilRecheck();
    }

    static void schedule(TimeSyncComponent localTimeValue, long currentTimeMillis, Runnable drainTask3) {
        localTimeValue.scheduleRunnable(currentTimeMillis, drainTask3);
    }

    static boolean checkAndAdd(TimeSyncComponent localTimeValue,
            prirono.syncexec2.Listener timeRequestListener) {
        return localTimeValue.addChildTask(timeRequestListener);
    }

    static TimeGetter getSession(TimeSyncComponent localTimeValue) {
        return localTimeValue.session;
    }
}
