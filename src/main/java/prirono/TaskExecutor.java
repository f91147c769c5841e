/*
 * Single-method contract for running a Runnable command.
 */
package prirono;

public interface TaskExecutor
{
    public void execute(Runnable command);
}
