/*
 * Runnable that passes the owner's selector, cast to ShutdownState, to handleStopFor; the cast
 * throws if the selector is another type.
 */
package prirono;

public class NotifyTask implements Runnable
{
    final ProxyExaminer2 owner;

    @Override
    public void run()
    {
        ProxyExaminer2.handleStopFor(owner, (prirono.syncexec2.ShutdownState) ProxyExaminer2.selectorOf(owner));
    }

    NotifyTask(ProxyExaminer2 owner)
    {
        this.owner = owner;
    }
    
}
