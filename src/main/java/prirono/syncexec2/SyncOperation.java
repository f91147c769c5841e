package prirono.syncexec2;

/**
 * A timed operation whose subclasses do their starting work in doStart.
 */
public abstract class SyncOperation extends TimedOperation {

	public SyncOperation(SyncTSComponent component) {
		super(component);
	}

	@Override
	protected final void onStart() {
		doStart();
	}

	protected abstract void doStart();
}
