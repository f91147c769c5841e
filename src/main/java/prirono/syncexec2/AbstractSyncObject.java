package prirono.syncexec2;

import prirono.Monitor;
import prirono.TimeSource3;

/**
 * Base sync object whose onTime must never be called and which ignores errors.
 */
public abstract class AbstractSyncObject extends Monitor implements TimeSource3, Listener2 {

    /**
     * Will trigger a runtime exception and will never be called.
     * @param currentTime time of wakeup
     */
    @Override
    final public void onTime(long currentTime) {
        // Throws so that any stray call to onTime is visible instead of silently ignored.
        throw new RuntimeException("This cannot happen!");
    }

    /**
     * Ignores errors.
     *
     * @param e The Throwable that occurred.
     */
    @Override
    final public void onError(Throwable e) {
    }

}
