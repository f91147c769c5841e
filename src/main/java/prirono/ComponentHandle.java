package prirono;

/**
 * A task context that can also be disposed and gives access to its work context.
 */
public interface ComponentHandle
    extends prirono.syncexec2.TaskContext, Disposable
{
    public WorkContext getWorkContext();
    public long getRate();
}
