package prirono;

/**
 * The balancer's connection over one pipe: blocks queued on it are sent on the pipe, and each
 * acknowledgement completes its block here.
 */
final class SplitConnectionTask extends WorkQueueConnection
{
    /** The pipe the blocks are written to. */
    final SplitPipe state;

    SplitConnectionTask(SplitPipe pipe)
    {
        super(pipe.pipeGroup.connector);
        state = pipe;
    }

    void launch()
    {
        state.listener = this;
        start();
        acquireRateControl();
    }

    void forward(PendingBlock block)
    {
        complete(block);
    }

    @Override
    protected void handleItem(QueueItem item)
    {
        ((PendingBlock) item).register(this);
    }

    @Override
    protected void onPrepare()
    {
        if (state.listener == this) {
            state.listener = null;
        }
        super.onPrepare();
    }

    @Override
    public String toString()
    {
        return "split task on " + state;
    }
}
