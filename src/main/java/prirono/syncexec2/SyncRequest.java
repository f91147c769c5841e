package prirono.syncexec2;

/**
 * One request made as an attempt of a RetryingOperation. Its deadline is the attempt's maxTime;
 * when the parent gives it up while it still runs, it is scuttled instead of shut down.
 */
public abstract class SyncRequest extends Attempt {

    protected SyncRequest(final SyncTSComponent component) {
        super(component, (RetryingOperation) null);
        // Without a parent the default deadline is RetryingOperation's default timeout.
        maxTime += 7000;
    }

    /** True when the request was stopped from outside (a SyncStatus reason, code 40004). */
    public final boolean isAborted() {
        return statusCode == 40004;
    }

    @Override
    protected final void onAbandoned(final RetryingOperation parent) {
        onScuttled(parent);
    }

    @Override
    protected void onPrepare() {
        onFinished();
        super.onPrepare();
    }

    /** Called once the request has shut down, with its final status set. */
    protected abstract void onFinished();

    /** Called when the parent no longer waits for the request while it still runs. */
    protected abstract void onScuttled(RetryingOperation parent);
}
