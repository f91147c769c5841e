package prirono;

public class ConnectTrigger implements Runnable
{
    final BackgroundConnector connector;

    @Override
    public void run()
    {
	// Connects only while not connected, so repeated triggers do not open a second connection.
	if (!BackgroundConnector.getConnection(connector).isConnected())
	{
	    Logger.log
		((Object) (BackgroundConnector.getName(connector) + ": Will try to connect first time or reconnect due to a timeout"),
		 15, "BackgSAuto");
	    // Connects using the address of the network's default route.
	    BackgroundConnector.connect
		(connector, connector.component.getNetwork().getDefaultRoute().getAddress());
	}

    }

    ConnectTrigger(BackgroundConnector owner)
    {
        connector = owner;
    }
}
