/*
 * Maintenance pass for a TaskBalancer. If it is still running, this clears its wakeup-pending
 * flag, triggers scheduling and flushing, and resets it when its pending count has gone negative.
 */
package prirono;

public class ConnectionMaintainer implements Runnable
{
    public void run()
    {
        if (connection.isRunning())
        { TaskBalancer.setWakeupPending(connection, false);
          TaskBalancer.triggerScheduling(connection);
          TaskBalancer.triggerFlush(connection);

          if (connection.pendingCount()<0) connection.onReset();
    }   }


    ConnectionMaintainer(final TaskBalancer balancer)
    {
        connection= balancer;
        
    }

    final TaskBalancer connection;

}
