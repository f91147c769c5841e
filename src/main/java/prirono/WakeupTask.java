package prirono;

/**
 * Runs when the counters are gathered: passes the limiter's current rate on to the sink, so an
 * idle stream reports its rate falling.
 */
final class WakeupTask implements Runnable {

    private final BandwidthLimiter owner;

    WakeupTask(BandwidthLimiter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        BandwidthLimiter.getSink(owner).scheduleAt(BandwidthLimiter.getLimiter(owner).currentRate());
    }
}
