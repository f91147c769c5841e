package prirono.syncexec2;

/**
 * A child operation that takes work posted to it.
 */
public interface Listener extends Operation {
	boolean post(Runnable r);

	boolean hasShutdown();

	boolean removeRunnable(Runnable r);

	boolean isRunning();

	boolean tryPost(Runnable r);

	void dispatch(SyncStatus code);

	void requestStop();
}
