/*
 * Caps concurrent TCP connects at maxCount. defer admits a connect straight into active or queues
 * it in waiting, and release frees a slot and promotes the oldest waiter. Starting a connect
 * stamps its start time, schedules its controller and runs its continuation.
 */
package prirono;

import prirono.collect.util.CircularArrayList;

/**
 * Limits the number of TCP connects in progress; the others wait until a running one completes
 * or times out.
 */
public final class TcpConnectorLimiter {
    private final int maxCount;
    private final CircularArrayList active = new CircularArrayList(8, false);
    private final CircularArrayList waiting = new CircularArrayList(8, false);

    TcpConnectorLimiter(final int maxCount) {
        this.maxCount = maxCount;
    }

    public void defer(final Connection2 connection, final Runnable continuation) {
        final RetryController controller = new RetryController(this, connection, continuation);
        final boolean now;
        synchronized (this) {
            now = active.size() < maxCount;
            if (now) active.add(controller);
            else waiting.add(controller);
        }
        // Starting happens after the lock is left, so the continuation never runs while holding
        // this limiter's monitor.
        if (now) start(controller);
    }

    // Frees the controller's slot and starts the next waiting connect.
    void release(final RetryController controller) {
        RetryController next = null;
        synchronized (this) {
            // A controller that is not active is only dropped from waiting and frees no slot, so a
            // second release of the same controller does nothing more.
            if (!active.remove(controller)) {
                waiting.remove(controller);
                return;
            }
            if (waiting.size() > 0) {
                // FIFO order: with maxCount 2 and three defers, the third waits and starts as soon
                // as either of the first two is released.
                next = (RetryController) waiting.removeAt(0);
                active.add(next);
            }
        }
        if (next != null) start(next);
    }

    private void start(final RetryController controller) {
        RetryController.setTimestamp(controller, RetryController.getConnection(controller).getComponent().now());
        controller.schedule();
        RetryController.getCallback(controller).run();
    }
}
