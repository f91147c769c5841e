/*
 * Hook that, when run, flushes the counters of its SchedulerWorker owner's component through
 * SyncTSComponent.flushCounters.
 */
package prirono.syncexec2;

public class SliceStatsHook implements Hook {
    final SchedulerWorker owner;

    SliceStatsHook(SchedulerWorker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SyncTSComponent.flushCounters(SchedulerWorker.getComponent(owner));
    }
}
