package prirono.syncexec2;

/**
 * Work that runs on a component and goes through the shutdown states.
 */
public interface Operation extends ShutdownEndpoint {
	SyncTSComponent getComponent();

	boolean isIdle();

	boolean runOrDefer(Runnable task);

	/** Withdraws a task given to runOrDefer; false once the deferred tasks have run */
	boolean withdrawTask(Runnable task);
}
