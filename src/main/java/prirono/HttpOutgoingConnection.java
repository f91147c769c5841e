/*
 * Keeps one outgoing HTTP connection over a PacketBase channel that can be reused for several
 * requests. writeTo serialises requests into pendingBody, and invoke drains it while the channel
 * accepts writes. setOwner registers the connection as the header reader's read handler. stop,
 * which processNext also calls, drains the reader, parses a response and hands it to the owning
 * HttpConnection. processNext decides whether the connection goes back to the SSL context's cache
 * or is failed, and onPrepare removes it from that cache on shutdown.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.OperationReadHttpHeaders;
import prirono.syncexec2.StatusFactory;
import prirono.util.OctoBuffer;

final public class HttpOutgoingConnection extends LifecycleComponent implements Stoppable,
        Callback2, Runnable
{
    @Override
    public void stop()
    {
        // In reader state 1, pending bytes are read into the shared SSL-context buffer and
        // discarded; a read of 0 means nothing more yet, and a negative one ends the drain.
        final int oldRs = reader.getState();
        if(oldRs == 1)
        {
            final OctoBuffer bb = context.getSslContext().buffer;
            for(;;)
            {
                bb.reset();
                final int bytesRead = reader.readUpTo(bb, bb.remaining());
                if(bytesRead == 0)
                    return;
                if(bytesRead < 0)
                    break;
            }
        }
        final int newRs = reader.getState();
        // A reader that is not idle after draining means the connection ended: state 2 is a remote
        // close (40103), and any other state is a 40025 failure.
        if(newRs != 0)
        {
            if(newRs == 2)
            {
                Logger.logLevel("" + this + " closed by remote", 15, "HTTPstack");
                shutdownWithCode(40103);
            }
            else
            {
                Logger.logLevel("Header reader for " + this + " has strange state " + oldRs + " .. " + newRs, 5, "HTTPstack");
                shutdownWithCode(40025);
            }
        }
        else
        {
            // Reader is idle, we must have gotten some headers
            bodyRemaining = 0;
            final HttpConnection owner = currentOwner;
            // readHeaders is told to expect no body when there is no owner or the owner is
            // bodyless; null means the headers are not complete yet.
            final HttpResponseHeader d = (HttpResponseHeader) 
            		reader.readHeaders(owner == null || owner.bodyless);
            if(d == null)
                return;
            reader.removeReadHandler(this);
            currentOwner = null;
            // A response with no request waiting for it is a protocol error (40104).
            if(owner == null)
            {
                Logger.logLevel("" + this + " got unexpected " + d.getStatusLine(), 12, "HTTPstack");
                shutdownWithCode(40104);
            }
            else
            {
                // Only the first close reason is kept; it makes processNext fail the connection
                // instead of caching it.
                if(closeReason == null && !d.isKeepAlive())
                {
                    closeReason = "server will not persist the connection";
                }
                final int bodyState = reader.getState();
                if(bodyState == 0)
                {
                    // No body in this response
                    bodyRemaining = 0;
                }
                else
                {
                    // An unknown (negative) length becomes Long.MAX_VALUE, which later makes
                    // processNext refuse to cache.
                    bodyRemaining = d.getContentLength();
                    if(bodyRemaining < 0)
                        bodyRemaining = Long.MAX_VALUE;
                }
                if(d.getProtocolVersion() == "HTTP/1.1")
                    persistent = true;
                owner.handleResponse(d);
            }
        }
    }

    HttpOutgoingConnection(final Connection2 x, ComponentRoute connectionDescription)
    {
        super(x.getComponent());
        context = x.context;
        route = connectionDescription;
        channel = x.getResult();
        channel.handleControl(2, Boolean.TRUE);
        reader = new OperationReadHttpHeaders(channel, false, 30000);
        registerAndWatch(reader);
    }

    /**
     * Only to be triggered when channel indicates that data is ready
     * to be sent
     */
    @Override
    public void invoke()
    {
        // Writes until the channel takes no more; once the buffer is empty the handler is removed
        // and the buffer dropped, so the next writeTo installs both again.
        while(channel.writeFrom(pendingBody) > 0)
        {
        }
        if(pendingBody.isEmpty())
        {
            channel.removeWriteHandler((Callback2) this);
            pendingBody = null;
        }
    }

    @Override
    public void run()
    {
        // Idle check for a pooled connection; a busy or unpooled one is left alone.
        if(pool != null)
        {
            if(isIdle())
            {
                shutdownWithCode(40120);
                return;
            }
        }
    }

    void failWith(String to)
    {
        shutdownWith(StatusFactory.createStatus(40029, to));
    }

    void writeTo(HttpRequestHeader r)
    {
        if(isShutdown())
            return;
        // Later requests append to the same buffer until invoke has drained it.
        if(pendingBody == null)
        {
            pendingBody = new OctoBuffer();
            channel.installWriteHandler((Callback2) this);
        }
        r.writeTo(pendingBody);
    }

    void setOwner(HttpConnection hc)
    {
        currentOwner = hc;
        reader.installReadHandler(this);
    }

    @Override
    public String toString()
    {
        return "outgoing HTTP connetion to " + route;
    }

    @Override
    protected void onPrepare()
    {
        component.unschedule(this);
        if(pool != null)
        {
            // remove the instance from the pool of its ConnectionCache
            final CircularArrayList mi = (CircularArrayList) pool.cachedConnections.get(route);
            if(mi != null)
            {
                mi.remove(this);
                if(mi.isEmpty())
                    pool.cachedConnections.remove(route);
            }
            pool = null;
        }
    }

    void processNext()
    {
        if(isShutdown())
            return;

        // Checks run in order: an unanswered request or a recorded close reason fails the
        // connection before any reuse.
        if(currentOwner != null)
            failWith("still expecting response for last owner");
        else if(closeReason != null)
            failWith(closeReason);
        else
        {
            reader.removeReadHandler(null);
            // stop consumes any response data still buffered and may shut the connection down.
            stop();
            if(isShutdown())
                return;
            else if(bodyRemaining < 10000)
            {
                // Only a body under 10000 bytes left allows caching, e.g. 5000 is cached but an
                // unknown length is failed; the owner is set to null first so a stray response is
                // caught as unexpected.
                setOwner(null);
                context.getSslContext().cache(this);
            }
            else
                failWith("too much body to read yet");
        }
    }

    ConnectionCache pool;
    HttpConnection currentOwner;
    final PacketBase channel;
    final OperationReadHttpHeaders reader;
    private long bodyRemaining;
    final NetContext context;
    final ComponentRoute route;
    private OctoBuffer pendingBody;
    boolean started = false;
    boolean persistent = false;
    String closeReason;
}
