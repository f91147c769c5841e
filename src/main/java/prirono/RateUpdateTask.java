/*
 * Recomputes a FlowWindow's base and step from a clock rate, between start and stop calls on a
 * Lifecycle guard.
 */
package prirono;

public class RateUpdateTask implements Runnable {
    final ShapedStreamConfig owner;
    private final Lifecycle guard;
    private final FlowWindow settings;
    private final ComponentHandle clock;

    @Override
    public void run() {
        this.guard.start();
        // A rate of 20000 gives base 2; any rate below 16000 gives base 1.
        this.settings.base = Math.max(1, (int) (this.clock.getRate() / 8000L));
        this.settings.step = this.settings.base * this.owner.blockTime;
        this.guard.stop();
    }

    RateUpdateTask(ShapedStreamConfig owner, Lifecycle guard, FlowWindow settings, ComponentHandle clock) {
        this.owner = owner;
        this.guard = guard;
        this.settings = settings;
        this.clock = clock;
    }
}
