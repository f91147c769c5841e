/*
 * Runnable that stores the status of the send step in results[0] and, if the request is done, its
 * validated response header in outcomes[0], then runs the next step. The arrays act as
 * out-parameters shared with the caller.
 */
package prirono;

public class SendRequestTask implements Runnable
{
    final ProbeStarter owner;

    @Override
    public void run()
    {
        results[0] = prirono.syncexec2.StatusFactory.fromContextNamed(request, "sendrequest");
        if (request.isDone())
        {
            outcomes[0] = request.getValidatedState();
        }
        // next runs whether or not the request is done; outcomes[0] keeps its old value when it is
        // not.
        next.run();
    }

    SendRequestTask(ProbeStarter owner, prirono.syncexec2.Status[] results, AbstractSession request, HttpResponseHeader[] outcomes, Runnable next)
    {
        this.owner = owner;
        this.results = results;
        this.request = request;
        this.outcomes = outcomes;
        this.next = next;
    }
    private final prirono.syncexec2.Status[] results;
    private final AbstractSession request;
    private final HttpResponseHeader[] outcomes;
    private final Runnable next;
    
}
