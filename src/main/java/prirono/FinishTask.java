/*
 * Deferred completion that acts only while the connection still reports running. It attaches the
 * reply endpoint to the connection through the owner's factory, binding to the requested local
 * address and reuse flag when one was given, else to none.
 */
package prirono;

public class FinishTask implements Runnable
{
    FinishTask(final NetContext context, final Connection2 connection, final ConnectionOptions request, final TcpEndpoint reply)
    { this.context= context;
      this.connection= connection;
      this.request= request;
      this.reply= reply;
    }


    public void run()
    {
        context.component.getTime();

        if (connection.hasRunningStatus())
        {     if (request.local!=null)
          context.owner.factory.attach(request.local.address, request.local.reuseAddress, reply, connection);
              else
                  context.owner.factory.attach(null, false, reply, connection);
    }   }


    private final NetContext context;
    private final Connection2 connection;
    private final ConnectionOptions request;
    private final TcpEndpoint reply;
}
