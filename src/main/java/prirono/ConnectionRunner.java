/*
 * Timer callback that makes its connection run a timeout scan at the connection's current elapsed
 * time.
 */
package prirono;

public class ConnectionRunner implements Runnable
{
  final WorkQueueConnection connection;

  @Override
  public void run()
  {
    WorkQueueConnection.checkTimeoutsFor(connection, WorkQueueConnection.elapsedOf(connection));
  }

  ConnectionRunner(final WorkQueueConnection connection)
  {
    this.connection = connection;
  }
}
