package prirono.syncexec2;

/**
 * A Runnable kept in a RunnableList.
 */
public interface SyncRunnable extends Runnable {
}
