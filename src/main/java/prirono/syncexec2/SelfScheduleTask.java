package prirono.syncexec2;

/**
 * Main operation of a component that has no other: running the task starts the owner with it, and
 * it stays running until the component shuts down.
 */
final class SelfScheduleTask extends TimedOperation implements Runnable {
    private final SyncTSComponent owner;

    SelfScheduleTask(final SyncTSComponent component, final SyncTSComponent owner) {
        super(component);
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.startComponent(this);
    }

    @Override
    public String toString() {
        return "self-run of " + owner;
    }
}
