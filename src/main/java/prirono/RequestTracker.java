/*
 * Creates requests for a CounterSystem owner and keeps every one in requestList, whose size count
 * reports. Each creator builds its own request type and adds it to requestList; if the tracker is
 * not running, it also calls register(null) on the new request at once. Callbacks are mirrored in
 * the owner's pendingCounters and the local callbackList. The constructor queues initTask through
 * addRunnable.
 */
package prirono;

public final class RequestTracker extends prirono.syncexec2.LifecycleComponent implements RequestProvider {
    final prirono.collect.util.HashObjectSet requestList = new prirono.collect.util.HashObjectSet();
    final prirono.collect.util.HashObjectSet callbackList = new prirono.collect.util.HashObjectSet();
    private final Runnable initTask = new MapCleanupTask(this);
    final CounterSystem owner;
    public final Object[] params;

    public Schedulable createRequest(QualifiedName msgName, long timeout, long deadline) {
        return this.register(new SharedCounter(timeout, msgName, this, deadline, this.params));
    }

    public StatusAwareOperation createPendingRequest(QualifiedName msgName, long timeout) {
        StatusAwareOperation request = new StatusAwareOperation(timeout, msgName, this, null);
        this.requestList.add(request);
        if (!this.isRunning()) {
            request.register(null);
        }

        return request;
    }

    private Schedulable register(Schedulable request) {
        this.requestList.add(request);
        if (!this.isRunning()) {
            request.register(null);
        }

        return request;
    }

    public Schedulable createRetryRequest(QualifiedName msgName, long timeout, boolean retry) {
        // Wraps a SharedCounter with deadline 0 and null params, not this.params, in a
        // BandwidthLimiter that runs on the owner's component.
        return register(new BandwidthLimiter(this, new SharedCounter(timeout, msgName, this, 0L, null),
                10000, 10, retry, this.owner.component));
    }

    public int count() {
        return requestList.size();
    }

    public void addCallback(Runnable callback) {
        // After shutdown, new callbacks are ignored, while removeCallback still removes a callback
        // from both sets.
        if (!this.isShutdown()) {
            this.owner.pendingCounters.add(callback);
            this.callbackList.add(callback);
        }

    }

    public void removeCallback(Runnable callback) {
        this.owner.pendingCounters.remove(callback);
        this.callbackList.remove(callback);
    }

    public Schedulable createUntimedRequest(QualifiedName msgName, long timeout) {
        // Same as createRequest, but with Long.MIN_VALUE as the deadline.
        return this.register(new SharedCounter(timeout, msgName, this, Long.MIN_VALUE, this.params));
    }

    RequestTracker(CounterSystem owner, Object[] params) {
        super(owner.component);
        this.owner = owner;
        this.params = params;
        this.addRunnable(this.initTask);
    }
}
