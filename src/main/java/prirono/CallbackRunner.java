/*
 * Defers a callback: run passes the stored ConnectionHandler to the stored EventListener's
 * onEvent, so the call can be queued and run later.
 */
package prirono;

public class CallbackRunner implements Runnable
{
    public void run()
    {
        target.onEvent(argument);
    }


    CallbackRunner(final EventListener target, final ConnectionHandler argument)
    {
        this.target = target;
        this.argument = argument;
    }


    private final EventListener target;
    private final ConnectionHandler argument;
}
