package prirono;

/** Task that reports a listener that shut down while still registered for its address */
public class ListenerShutdownTask implements Runnable
{
	final ReconfigurableListener owner;

	private final ConfigElement address;

	private final ScheduledConnection listener;

	ListenerShutdownTask(ReconfigurableListener m, ConfigElement a, ScheduledConnection i)
	{
		owner = m;
		address = a;
		listener = i;
	}

	@Override
	public void run()
	{
		// Identity check: a listener already replaced for this address shuts down without a
		// report.
		if (ReconfigurableListener.getListeners(owner).get(address) == listener)
		{
			Logger.logLevel("Listener on " + address + " shut down unexpectedly", 12, "socksys");
			// Only the listener still registered for the address is reported lost.
			ReconfigurableListener.onListenerLost(owner, listener, address.toString());
		}
	}
}
