/*
 * Fixed-status operation: the constructor sets the code and the reason once, and the static
 * factories build status operations or already-answered subscriptions for a component.
 */
package prirono.syncexec2;

/**
 * post and runNow run the work at once and return false. deferAction, removeRunnable and
 * register do nothing.
 */
public class StatusCode extends StatusBase implements OperationSink {
    @Override
    public final boolean hasShutdown() {
        return isShutdown();
    }

    public StatusCode(int code, Object reason) {
        this.status = code;
        this.value = reason;
    }

    /**
     * Each call returns a new SyncComponentOperation; createGenericError uses 40029 with a text
     * reason and createRunning uses 40001 with NO_ERROR.
     */
    public static Launchable create(SyncTSComponent component, int code, Object value) {
        return new SyncComponentOperation(component, code, value);
    }

    public static Launchable createGenericError(SyncTSComponent component) {
        return create(component, 40029, "Generic error");
    }

    public static Launchable createRunning(SyncTSComponent component) {
        return create(component, 40001,
                      StatusCodes.NO_ERROR);
    }

    /**
     * Subscriptions answered at once: closed as close() answers the pending ones (NO_ERROR), active
     * as markReady answers the covered ones (READY).
     */
    public static Listener createClosed(SyncTSComponent component) {
        return createAnswered(component, StatusCodes.NO_ERROR);
    }

    public static Listener createActive(SyncTSComponent component) {
        return createAnswered(component, StatusCodes.READY);
    }

    private static Listener createAnswered(SyncTSComponent component, Status status) {
        final SyncTSDelegate subscription = new SyncTSDelegate(component);
        // The status is delivered before the subscription is returned, so callers only ever see it
        // already answered.
        subscription.deliverStatus(status);
        return subscription;
    }

    public final boolean post(Runnable runnable) {
        // The runnable runs on the caller's thread at once, and nothing is queued.
        runnable.run();
        return false;
    }

    @Override
    public final boolean deferAction(Action event) {
        return false;
    }

    @Override
    public final boolean runNow(Action event) {
        event.run();
        return false;
    }

    public final boolean removeRunnable(Runnable runnable) {
        return false;
    }

    @Override
    public final void register(SyncStatus monitor) {
    }
}
