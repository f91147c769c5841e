package prirono;

/**
 * A task context that can also be disposed and gives access to its work context.
 */
public interface ComponentHandle
    extends prirono.syncexec2.TaskContext, Disposable
{
    public WorkContext getWorkContext();
    public long getRate();
    /** The ContextBindings told about this handle; a plain list, as nothing else reads it. */
    public prirono.collect.util.CircularArrayList getHub();
    /** Runs task whenever the rate changes. */
    public void attach(Runnable task);
}
