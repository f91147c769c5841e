/*
 * Drives the read direction of an HTTP/1.1-based socket by issuing requests with paths "/read/1",
 * "/read/2" and so on, starting the first one from onInit. read copies data from the current
 * reader into a caller's buffer. The task objects held in fields, together with the static
 * accessors, give helper classes access to the current request, the readers and the socket as
 * responses arrive.
 */
package prirono;

import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.Listener;
import prirono.syncexec2.RunnableComponent;
import prirono.util.OctoBuffer;
import prirono.util.TaskFactory;

/**
 * Reading side of the client end of an HTTP/1.1 socket: it issues a series of
 * "/read/n" requests and serves the data to the net layer.
 */
public final class Http11ReadChannel extends RunnableComponent
{
    private SocketProvider request;
    private HttpStreamReader2 reader;
    private HttpStreamReader2 pendingReader;
    private HttpStreamReader headerReader;
    final HttpStreamSocket socket;
    private int readCount = 0;

    public Http11ReadChannel(HttpStreamSocket parent)
    {
        super(parent.component);
        socket = parent;
    }

    /**
     * Field initializers run before the constructor body assigns socket, so these task
     * constructors see socket still null. Each task is a single instance, reused for every
     * request.
     */
    private final Runnable responseReceived = new ResponseHandler(this);
    private final Runnable readTask = new ReadResumeTask(this);
    private final Runnable stepTask = new ReadRetryTask(this);
    private final Runnable requestEnded = new RequestEndHandler(this);
    private final Runnable entityRead = new EntityReader(this);

    public void detach(Stoppable terminator)
    {
        // With no reader yet, detaching and attaching handlers do nothing.
        if (reader != null)
            reader.removeReadHandler(terminator);
    }

    public void attach(Stoppable readEndAction)
    {
        if (reader != null)
            reader.installReadHandler(readEndAction);
    }

    static boolean complete(Http11ReadChannel m, int n)
    {
        return m.shutdownWithCode(n);
    }

    public int read(OctoBuffer dr,
            int max)
    {
        int v;
        // Returns -1 once shut down, 0 when there is no reader or it is at its end, and otherwise
        // the result of readUpTo.
        if (isShutdown())
            v = -1;
        else
        {
            // Only a positive max marks the socket as having a read requested; a zero-length read
            // leaves the flag alone.
            if (max > 0)
                socket.readRequested = true;
            v = reader != null && !reader.atEnd() ? reader.readUpTo(dr, max)
                    : 0;
        }
        return v;
    }

    @Override
    public String toString()
    {
        return "HTTP/1.1 read channel " + socket.localName() + " <-> "
                + socket.remoteName();
    }

    @Override
    protected void onInit()
    {
        startRequest();
    }

    private HttpRequestHeader buildRequest()
    {
        HttpRequestHeader req = new HttpRequestHeader();
        req.setProtocol("HTTP/1.1");
        req.setHeaderValue(HeaderName.CACHE_CONTROL, "no-cache");
        req.setHeaderValue(HeaderName.HOST, socket.hostHeader());
        // The count is incremented before use, so the first request asks for "/read/1".
        req.setPath("/read/" + ++readCount);
        return req;
    }

    private void startRequest()
    {
        if (!isShutdown())
        {
            HttpRequestHeader req = buildRequest();
            // Nothing is opened after shutdown. Each request gets a 30000 restart schedule, the
            // requestEnded task, a place among this component's tasks and the guarded response
            // callback, all set before start is called.
            request = socket.address.openStream(component,
                    req);
            request.scheduleRestart(30000);
            request.post(requestEnded);
            attachTask(request);
            request.contentCallback = wrap(responseReceived);
            request.start();
        }
    }

    static Runnable getRetryTask(Http11ReadChannel m)
    {
        return m.stepTask;
    }

    static Runnable getRequestEnded(Http11ReadChannel m)
    {
        return m.requestEnded;
    }

    static Runnable getResumeTask(Http11ReadChannel m)
    {
        return m.readTask;
    }

    private Runnable wrap(final Runnable continuation)
    {
        // The continuation is wrapped by the task factory with this component as its guard, not
        // run bare.
        Runnable r = TaskFactory.createGuardedTask(continuation, this);
        return r;
    }

    static SocketProvider getRequest(Http11ReadChannel m)
    {
        return m.request;
    }

    static void setReader(Http11ReadChannel m, HttpStreamReader2 newReader)
    {
        m.reader = newReader;
    }

    static HttpStreamSocket getSocket(Http11ReadChannel m)
    {
        return m.socket;
    }

    static boolean handleEvent(Http11ReadChannel m, ShutdownState e)
    {
        return m.adoptStatus(e);
    }

    static void startRequest(Http11ReadChannel m)
    {
        m.startRequest();
    }

    static HttpStreamReader2 getReader(Http11ReadChannel m)
    {
        return m.reader;
    }

    static HttpStreamReader getHeaderReader(Http11ReadChannel m)
    {
        return m.headerReader;
    }

    static void setHeaderReader(Http11ReadChannel m, HttpStreamReader newReader)
    {
        m.headerReader = newReader;
    }

    static Runnable getFinishTask(Http11ReadChannel m)
    {
        return m.entityRead;
    }

    static HttpStreamReader2 getPendingReader(Http11ReadChannel m)
    {
        return m.pendingReader;
    }

    static void setPendingReader(Http11ReadChannel m, HttpStreamReader2 newReader)
    {
        m.pendingReader = newReader;
    }

    static boolean adopt(Http11ReadChannel m, Listener p)
    {
        return m.addChildTask(p);
    }
}
