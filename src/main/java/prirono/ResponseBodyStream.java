package prirono;

import prirono.util.OctoBuffer;

/**
 * An HTTP request session on a stream: once the stream has read the reply header the handler
 * sees it, and the body is then read into the response.
 */
public final class ResponseBodyStream extends AbstractSession implements Runnable
{
    /** The body limit when maxSize is 0: the 10 MiB a gzip body is unpacked to at most. */
    private static final int DEFAULT_MAX_SIZE = 1024 * 1024 * 10;

    private final StreamingBase source;

    public ResponseBodyStream(StreamingBase source)
    {
        super(source.getComponent());
        this.source = source;
    }

    @Override
    protected void onInit()
    {
        source.priority = priority;
        // The stream runs this once the reply header has been read.
        source.contentCallback = this;
        detachOnError(source);
        source.start();
    }

    @Override
    public void run()
    {
        if (isShutdown())
            return;
        HttpResponseHeader header = source.getHeaders();
        if (header == null)
        {
            takeOverStatus(source, "header");
            return;
        }
        response = header;
        // A handler that refuses the header ends the session without reading the body.
        if (handler != null && !handler.matches(header))
        {
            shutdownWithCode(40001);
            return;
        }
        int max = maxSize > 0 ? (int) Math.min(maxSize, Integer.MAX_VALUE - 1) : DEFAULT_MAX_SIZE;
        long length = source.getLength();
        BodyReadTask body;
        if (length > max)
        {
            Logger.logLevel("Body of " + length + " bytes is larger than " + max + " for " + this, 12, "socksys");
            shutdownWithCode(40133);
            return;
        }
        else if (length >= 0)
            body = new BodyReadTask(this, new OctoBuffer(), (int) length, (int) length, 40001);
        else
            // Without a Content-Length the body ends with the stream; one byte over the limit aborts.
            body = new BodyReadTask(this, new OctoBuffer(), max + 1, max + 1, 40103);
        body.start();
    }

    @Override
    public String getName()
    {
        return source.describe("request");
    }

    @Override
    public String toString()
    {
        return "HTTP session " + getName();
    }

    static ConnectionEndpoint getSource(ResponseBodyStream session)
    {
        return session.source;
    }

    static HttpResponseHeader getResponse(ResponseBodyStream session)
    {
        return session.response;
    }

    static boolean checkPreview(ResponseBodyStream session, int code)
    {
        return session.shutdownWithCode(code);
    }

    static boolean handleSocket(ResponseBodyStream session, BodyReadTask task, String what)
    {
        return session.takeOverStatus(task, what);
    }
}
