package prirono;

import prirono.syncexec2.Status;

/**
 * Sends one log request to a server on the sender's component. The status and the response come
 * back through the one-element arrays before the given runnable runs.
 */
public class ProbeStarter implements TaskExecutor
{
    final HttpLogSender2 owner;
    private final Url server;
    private final ConnectionOptions options;
    private final HttpRequestHeader header;
    private final Status[] results;
    private final HttpResponseHeader[] outcomes;

    @Override
    public void execute(Runnable next)
    {
        final AbstractSession request = new HttpAddress(server.getPath(), server.getAuthority())
                .openSession(HttpLogSender2.componentOf(owner).getClockTimer(), options, header);
        request.addCompletion(new SendRequestTask(this, results, request, outcomes, next));
        request.start();
    }

    ProbeStarter(HttpLogSender2 owner, Url server, ConnectionOptions options, HttpRequestHeader header,
            Status[] results, HttpResponseHeader[] outcomes)
    {
        this.owner = owner;
        this.server = server;
        this.options = options;
        this.header = header;
        this.results = results;
        this.outcomes = outcomes;
    }
}
