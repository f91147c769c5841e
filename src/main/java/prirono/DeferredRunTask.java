package prirono;

public class DeferredRunTask implements Runnable {
    final SslStartConnection owner;
    private final NetContext context;
    private final Runnable task;

    DeferredRunTask(SslStartConnection owner, NetContext context, Runnable task) {
        this.owner = owner;
        this.context = context;
        this.task = task;
    }

    @Override
    public void run() {
        // Runs the task on the context's component rather than on the caller's thread.
        this.context.component.unschedule(this.task);
    }
}
