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
        // Takes the task (the connection's timeout) off the context's component; it does not run it.
        this.context.component.unschedule(this.task);
    }
}
