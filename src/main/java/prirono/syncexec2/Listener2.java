package prirono.syncexec2;

import prirono.Task;

/**
 * Callbacks for timer events, runtime errors and queued tasks.
 */
public interface Listener2 {
    /**
     * Callback time event.
     */
    void onTime(long t);
    /**
     * Callback runtime error.
     */
    void onError(Throwable t);
    /**
    * Called to run a given task.
    */
    boolean onRunnable(Task r);
    /**
    * Called to run a given task after a delay.
    */
    boolean onRunnableDelayed(Task r, long milliSec);
}
