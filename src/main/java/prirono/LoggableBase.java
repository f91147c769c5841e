package prirono;

import prirono.syncexec2.SyncListener;
import prirono.util.CharArray;

/**
 * A clock that can be started, tells when it is synchronised and writes its state to the log.
 */
public abstract class LoggableBase implements TimeSource, Startable {

    public static final HandlerFactory DEFAULT_LOG_FORMATTER = new SimpleStoreProvider();

    public abstract void start();

    public abstract boolean isEnabled();

    public abstract void addListener(SyncListener listener);

    public abstract void writeLogInfo(CharArray outStream);

    /** Runs the task at once; a clock bound to a component runs it there instead. */
    public void runTask(Runnable task) {
        task.run();
    }

    @Override
    public long currentTimeMillis() {
        return currentTime();
    }
}
