package prirono;

/**
 * One connection slot of a PooledConnector: the estimator shared by the connections opened
 * through it, and the state the pool uses to pick where to connect next.
 */
public abstract class SlotHandler extends BaseEstimator {

    /** How long a failed slot backs off, in ms. */
    private static final long BACKOFF = 5000;

    /** Active connections using this slot, counted by pickConnection. */
    int index;
    /** Set while a requested connection is pending. */
    boolean busy;
    /** Time of the last failure, or 0. */
    long retryAt;
    int maxPriority = 2;
    int priority;
    /** Connections accepted through this slot. */
    private int count;
    private WorkQueueConnection owner;

    protected SlotHandler(PooledConnector pool) {
        super(pool);
    }

    /** Opens a connection through this slot. */
    protected abstract void onActivate();

    final boolean isBusy() {
        return busy;
    }

    final boolean isBackingOff(long now) {
        if (retryAt != 0 && now - retryAt >= BACKOFF) {
            retryAt = 0;
        }
        return retryAt != 0;
    }

    /** The priority is weighed the other way on alternate picks. */
    final int priorityFor(boolean alternate) {
        return alternate ? -priority : priority;
    }

    /** Ends the back-off and lets the pool pick this slot again. */
    final void wake() {
        retryAt = 0;
        balancer.scheduleFlush();
    }

    final void clearOwnerIf(WorkQueueConnection conn) {
        if (owner == conn) {
            owner = null;
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    protected boolean accepts(WorkQueueConnection conn) {
        // The requested connection has come up: the slot is no longer pending.
        owner = conn;
        count++;
        ((PooledConnector) balancer).releaseSlot(this);
        return true;
    }

    @Override
    protected void setActive(boolean active) {
        if (active) {
            wake();
        } else {
            ((PooledConnector) balancer).connectionFailed(this, false);
        }
    }
}
