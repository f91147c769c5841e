/*
 * Turns a StatusCode with a fixed code and message into a Launchable bound to a component. start
 * does nothing, it counts as idle once shut down, and runOrDefer and withdrawTask delegate to the
 * inherited post and removeRunnable.
 */
package prirono.syncexec2;

public final class SyncComponentOperation extends StatusCode implements Launchable {
	
	private final SyncTSComponent 			component;

	@Override
	public final void start() {
	}
	
	@Override
	public final SyncTSComponent getComponent() {
		return component;
	}

	@Override
	public final boolean isIdle() {
		return hasShutdown();
	}

	@Override
	public final boolean runOrDefer(Runnable task) {
		return post(task);
	}

	@Override
	public final boolean withdrawTask(Runnable task) {
		return removeRunnable(task);
	}
	
	public SyncComponentOperation(SyncTSComponent component, int code, Object message) {
		super(code, message);
		this.component = component;
	}
}
