package prirono.syncexec2;

/**
 * A task whose work is done by the subclass when the task is run.
 */
public abstract class WorkerTask implements Runnable {
    protected final TaskContext context;

    protected abstract void work();

    protected WorkerTask(final TaskContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        work();
    }
}
