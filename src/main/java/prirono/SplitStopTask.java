package prirono;

import prirono.syncexec2.TimeoutOperation;

/** Stops the split connector once the caller's socket has ended. */
final class SplitStopTask implements Runnable
{
    private final TimeoutOperation connector;

    SplitStopTask(TimeoutOperation connector)
    {
        this.connector = connector;
    }

    @Override
    public void run()
    {
        connector.requestStop();
    }
}
