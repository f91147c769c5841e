/*
 * Action that calls LoggedTime.onClockReady for the LoggedTime it was built with.
 */
package prirono;

public class DispatchRunnable
    implements prirono.syncexec2.Action
{
    final LoggedTime owner;

    DispatchRunnable(LoggedTime time)
    {
        owner = time;
    }

    @Override
    public void run()
    {
        LoggedTime.onClockReady(owner);
    }
}
