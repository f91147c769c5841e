/*
 * Connects the owning ConnectionTask2 when run, but only if its connection is not already
 * connected; the target is the best IP value of the clock timer's owner.
 */
package prirono;

public class ConnectTrigger implements Runnable
{
    final ConnectionTask2 connector;

    @Override
    public void run()
    {
	if (!ConnectionTask2.getConnection(connector).isConnected())
	{
	    Logger.log
		((Object) (ConnectionTask2.proxyNameOf(connector) + ": Will try to connect first time or reconnect due to a timeout"),
		 15, "BackgSAuto");
	    ConnectionTask2.connect
		(connector, connector.component.getClockTimer().owner.bestIpValue());
	}

    }

    ConnectTrigger(ConnectionTask2 owner)
    {
        connector = owner;
    }
}
