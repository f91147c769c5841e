/*
 * Task that, when run, clears its HttpStreamReader2's read handler.
 */
package prirono;

public class FlushTask implements Runnable
{
    FlushTask(HttpStreamReader2 ns)
    {
        owner = ns;
    }

    @Override
    public void run()
    {
        HttpStreamReader2.setReadHandlerOf(owner, null);
    }

    final HttpStreamReader2 owner;
}
