/*
 * Runs its owner's logging lifecycle on a separate thread: initialize, then shut down, with
 * stop-logging in a finally block so it still runs if either step throws.
 */
package prirono;

public class LogInstance extends OctoThread2
{
    final NormalLogInstance owner;
    @Override
    public void execute()
    {
        try {
            NormalLogInstance.doInitialize(owner);
            NormalLogInstance.doShutdownNow(owner);
        } finally {
            NormalLogInstance.doStopLogging(owner);
        }
    }
    LogInstance(NormalLogInstance owner, String name, int priority)
    {
        super(name,priority);
        this.owner=owner;
    }
    @Override
    public void reportException(Throwable t)
    {
        // Writes to standard error rather than a log, then exits the process with status zero.
        System.err.println("LogInstance caught a throwable, and unable to continue nor log it:\n"+
            (prirono.SystemClock4.stackTraceOf(t)));
        prirono.SystemClock4.exit(0);
    }
}
