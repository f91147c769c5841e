package prirono;

/**
 * The time source of a log's entries: the wall clock until setup gives it a context, then the
 * context's time. It reads as ready while it has no context, as a wall-clock stamp takes no offset,
 * and once the context's component has found its clock synchronized.
 */
public final class LoggedTime implements TimeSource {
    private final String name;
    private volatile HostResolver2 context = null;
    private volatile boolean ready = false;

    public LoggedTime(String name) {
        this.name = name;
    }

    /** The readiness is checked on the component's own thread, where its clock may be read. */
    public void setup(HostResolver2 ctx) {
        context = ctx;
        ctx.getComponent().scheduleMT(new DispatchRunnable(this));
    }

    static void onClockReady(LoggedTime time) {
        time.ready = time.context.getComponent().isReady();
    }

    @Override
    public boolean isReady() {
        return ready || context == null;
    }

    @Override
    public long currentTime() {
        final HostResolver2 ctx = context;
        return ctx == null ? TimeSource.primary.currentTime() : ctx.now();
    }

    @Override
    public long currentTimeMillis() {
        return currentTime();
    }

    @Override
    public String toString() {
        return name;
    }
}
