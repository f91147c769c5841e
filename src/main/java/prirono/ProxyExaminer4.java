package prirono;

import java.util.ArrayList;

import prirono.syncexec2.Listener;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.SyncTSDelegate;
import prirono.util.ListenerList;

/**
 * The proxy configuration of a socket system. Each examination (a ProxyExaminer2) gives a new
 * ConnectResult; observers wait for a result later than the one they have seen.
 */
public final class ProxyExaminer4 implements Startable {
    final SyncTSComponent scheduler;
    /** Runs whenever a new result is applied. */
    final ListenerList pending = new ListenerList();
    private final ComponentFactory2 proxies;
    /** Backs off later examinations; null without a circuit service. */
    private final ProxyExaminer3 backoff;
    private ConnectResult result;
    private ProxyExaminer2 examiner;
    /** Results applied so far; a LongPair2 of nextProxy is (generation, time). */
    private long generation;
    private final ArrayList observers = new ArrayList();
    private final ArrayList observedAfter = new ArrayList();

    ProxyExaminer4(SyncTSComponent scheduler, ProxyConfig fallback, ComponentFactory2 proxies, ComponentProvider net) {
        this.scheduler = scheduler;
        this.proxies = proxies;
        this.result = new ConnectResult(null, fallback, false, scheduler.currentTimeMillis());
        this.backoff = net == null ? null : new ProxyExaminer3(scheduler, this, net);
    }

    /** Starts the first examination and the backoff scheduler of later ones. */
    @Override
    public void start() {
        new CreateConnectionTask(this).run();
        if (backoff != null) {
            backoff.start();
        }
    }

    public ProxyExaminer3 getProxyExaminer() {
        return backoff;
    }

    public ConnectResult getResult() {
        return result;
    }

    public long nextTime() {
        return result.time;
    }

    public LongPair2 nextProxy() {
        return new LongPair2(generation, result.time);
    }

    public boolean post(Runnable task) {
        return scheduler.scheduleMT(task);
    }

    /** Returns a listener on the given component that is done once a result after the given generation is applied. */
    public Listener observe(ProxyExaminer4 source, long after) {
        return source.waitFor(scheduler, after);
    }

    /**
     * The result applied by the given time. ProxyExaminer3 asks on the owner's scheduler after
     * pending ran, so that is the current result.
     */
    public ConnectResult waitUntil(SyncTSComponent component, long time) {
        return result;
    }

    /** Returns a listener that is done once a result later than the given time is applied. */
    private StreamCounter waitLater(SyncTSComponent component, long time) {
        final StreamCounter listener = new StreamCounter(component);
        if (result.done && result.time > time) {
            listener.deliverStatus(StatusCodes.NO_ERROR);
        } else {
            observers.add(listener);
            observedAfter.add(new LongPair2(-1, time));
        }
        return listener;
    }

    private Listener waitFor(SyncTSComponent component, long after) {
        final SyncTSDelegate listener = new SyncTSDelegate(component);
        if (generation > after) {
            listener.deliverStatus(StatusCodes.NO_ERROR);
        } else {
            observers.add(listener);
            observedAfter.add(new LongPair2(after, -1));
        }
        return listener;
    }

    /**
     * Starts a new examination unless one runs, and returns a listener that is done once a result
     * later than from is applied; the listener is told NEEDS_LATER if none came by the deadline.
     */
    public StreamCounter examine(SyncTSComponent component, LongPair2 deadline, LongPair2 from) {
        final StreamCounter listener = waitLater(component, from.second);
        if (!listener.isShutdown()) {
            if (result.done) {
                result = new ConnectResult(result.proxy, result.config, false, scheduler.currentTimeMillis());
                scheduler.scheduleMT(new CreateConnectionTask(this));
            }
            // A negative deadline, as in LongPair2.ZERO_PAIR, sets none.
            if (deadline.second >= 0) {
                scheduler.scheduleAfterDelay(deadline.second - scheduler.currentTimeMillis(),
                        new ConnectTimeoutTask(this, deadline.second, listener));
            }
        }
        return listener;
    }

    static ComponentFactory2 getProxies(ProxyExaminer4 owner) {
        return owner.proxies;
    }

    static void setExaminer(ProxyExaminer4 owner, ProxyExaminer2 examiner) {
        owner.examiner = examiner;
    }

    /** Applies the outcome of an examination: a null proxy keeps the previous configuration. */
    static void applyProxyResult(ProxyExaminer4 owner, ProxyConfig proxy) {
        owner.examiner = null;
        owner.generation++;
        owner.result = new ConnectResult(proxy, proxy != null ? proxy : owner.result.config, true,
                owner.scheduler.currentTimeMillis());
        for (int i = owner.observers.size() - 1; i >= 0; i--) {
            final LongPair2 after = (LongPair2) owner.observedAfter.get(i);
            if (owner.generation > after.first && owner.result.time > after.second) {
                ((SyncTSDelegate) owner.observers.remove(i)).deliverStatus(StatusCodes.NO_ERROR);
                owner.observedAfter.remove(i);
            }
        }
        owner.pending.run();
    }
}
