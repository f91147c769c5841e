package prirono.syncexec2;

import prirono.Monitor;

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
    boolean onRunnable(Monitor r);
    /**
    * Called to run a given task after a delay.
    */
    boolean onRunnableDelayed(Monitor r, long milliSec);
}
