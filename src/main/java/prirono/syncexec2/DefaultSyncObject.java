package prirono.syncexec2;

import prirono.HostResolver2;
import prirono.Monitor;

public final class DefaultSyncObject
        extends AbstractSyncObject {
    private final HostResolver2 timeSource;

    /**
     * Is being called with an object to be run at the given time; waits until then.
     */
    @Override
    public boolean onRunnableDelayed(Monitor m, long runTime) {
        // Blocks the calling thread in timedWait until runTime, then returns true.
        timedWait(runTime);
        return true;
    }

    /**
     * Is being called with an object to run ASAP.
     */
    @Override
    public boolean onRunnable(Monitor m) {
        // Signals the monitor, so a thread waiting on it can resume without waiting out its run
        // time.
        signal();
        return false;
    }

    @Override
    public final long currentTimeMillis() {
        // Time comes from the timeSource given to the constructor.
        return timeSource.currentTimeMillis();
    }

    @Override
    public long now() {
        return currentTimeMillis();
    }

    public String toString() {
        return "Default sync object";
    }

    public DefaultSyncObject(HostResolver2 timeSource) {
        this.timeSource = timeSource;
    }
}
