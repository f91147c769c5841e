package prirono;

import prirono.syncexec2.SyncListener;
import prirono.util.CharArray;

/**
 * A clock that never synchronises: it gives the primary clock's time and never becomes ready, so
 * its listeners are never told of a synchronisation.
 */
public final class NullTimeSource extends LoggableBase {

    @Override
    public void start() {
        // nothing to start
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void addListener(SyncListener listener) {
        // never synchronises, so there is nothing to tell
    }

    @Override
    public long currentTime() {
        return TimeSource.primary.currentTime();
    }

    @Override
    public void writeLogInfo(CharArray outStream) {
        // no synchronisation state to write
    }
}
