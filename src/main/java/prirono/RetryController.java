/*
 * Tracks one connection on behalf of a TcpConnectorLimiter. The constructor blocks shutdown of the
 * connection's component with this object and adds a CloseTask completion to the connection.
 * schedule posts a TcpConnectorTimeoutTask and stop posts a PipeTimeoutTask on that component. The
 * static accessors let those tasks read and update the connection, callback and timestamp, and
 * reach the TcpConnectorTimeout held in onFail.
 */
package prirono;

public final class RetryController {
    private Connection2 connection;
    private Runnable callback;
    private long timestamp;
    private final Runnable onFail;

    final TcpConnectorLimiter owner;
    private final Runnable onComplete;

    RetryController(final TcpConnectorLimiter owner,final Connection2 connection,final Runnable callback) {
        this.owner=owner;
        onComplete=new CloseTask(this);
        onFail=new TcpConnectorTimeout(this);
        connection.getComponent().blockShutdown(this);
        this.connection=connection;
        this.callback=callback;
        connection.addCompletion(onComplete);
    }

    public void schedule() {
        connection.getComponent().scheduleMT(new TcpConnectorTimeoutTask(this));
    }

    public void stop() {
        connection.getComponent().scheduleMT(new PipeTimeoutTask(this));
    }

    static void setTimestamp(RetryController x0,long x1)
    {
        x0.timestamp=x1;
    }


    static void setCallback(RetryController x0,Runnable x1)
    {
        x0.callback = x1;
    }


    static Runnable getOnFail(RetryController x0)
    {
        return x0.onFail;
    }


    static Connection2 getConnection(RetryController x0)
    {
        return x0.connection;
    }


    static TcpConnectorLimiter getOwner(RetryController x0)
    {
        return x0.owner;
    }


    static Runnable getCallback(RetryController x0)
    {
        return x0.callback;
    }


    static long getTimestamp(RetryController x0)
    {
        return x0.timestamp;
    }


}
