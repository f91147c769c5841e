package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.HashObjectSet;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.HandlePool;

/** The counters of one component: hands out shared indexes, keeps the history tables of its
 * trackers up to date and pushes a frame of all counters to a tracker's sink. */
public final class CounterSystem {
    final SyncTSComponent component;
    final PairRegistry registry;
    final HandlePool counterSet = new HandlePool();
    final HashObjectSet pendingCounters = new HashObjectSet();
    TimestampTable[] collectors = new TimestampTable[0];
    private final HashObjectSet counters = new HashObjectSet();
    private boolean closed = false;

    CounterSystem(SyncTSComponent component, PairRegistry registry) {
        this.component = component;
        this.registry = registry;
        registry.addNode(this);
    }

    RequestTracker newCounterSet(Object[] params) {
        return new RequestTracker(this, params);
    }

    QualifiedName attachCounter(CounterSetter counter, QualifiedName target) {
        counters.add(counter);
        return target;
    }

    void detachCounter(CounterSetter counter) {
        counters.remove(counter);
    }

    void addCollector(TimestampTracker tracker, TimestampTable table) {
        if (table == null) {
            return;
        }
        TimestampTable[] grown = new TimestampTable[collectors.length + 1];
        System.arraycopy(collectors, 0, grown, 0, collectors.length);
        grown[collectors.length] = table;
        collectors = grown;
        Object[] all = counters.keys();
        for (int i = 0; i < all.length; i++) {
            if (all[i] instanceof SharedCounter) {
                ((SharedCounter) all[i]).flushTo(table);
            }
        }
    }

    /** Runs the callbacks, writes every counter into a new frame and hands it to the sink in
     * place of the tracker's previous frame. */
    void push(TimestampTracker tracker, TimestampTable table) {
        Object[] callbacks = pendingCounters.keys();
        for (int i = 0; i < callbacks.length; i++) {
            ((Runnable) callbacks[i]).run();
        }
        Frame frame = new Frame();
        Object[] all = counters.keys();
        for (int i = 0; i < all.length; i++) {
            TimestampTracker.forwardItem(tracker, frame, (CounterSetter) all[i]);
        }
        ConnectionObserver sink = TimestampTracker.getSink(tracker);
        ConfigMap previous = TimestampTracker.getPending(tracker);
        TimestampTracker.setPending(tracker, frame);
        if (previous != null) {
            sink.onDetach(previous);
        }
        sink.onAttach(frame);
    }

    void register(SyncStatus status) {
        if (!closed) {
            closed = true;
            registry.removeNode(this);
        }
    }

    /** One pushed frame: the value of each counter under its target name. */
    static final class Frame implements ConfigMap, MessageListener {
        final HashMap values = new HashMap();

        public void onMessage(QualifiedName destination, Sized2 msg) {
            values.put(destination, msg);
        }
    }
}
