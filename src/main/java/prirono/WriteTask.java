package prirono;

/**
 * The handler a reader keeps on its source: when the source is ready, the reader's own handler
 * is told.
 */
public class WriteTask implements Stoppable
{
    final HttpStreamReader2 owner;

    WriteTask(HttpStreamReader2 reader)
    {
        owner = reader;
    }

    @Override
    public void stop()
    {
        Stoppable handler = HttpStreamReader2.getReadHandlerOf(owner);
        if (handler != null)
            handler.stop();
    }
}
