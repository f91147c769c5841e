package prirono;

/** Connects using a chosen route.
 */
public class ConnectTask3 implements Runnable {
	private final AbstractStreamFactory owner;
	private final NetContext address;
	private final ConnectionOptions route;
	private final NetContext callback;
	private final FreshDatagramHandler handle;

	/** {@inheritDoc}*/
	@Override
	public void run() {
		// Every run creates a fresh channel, so running this task twice opens two channels.
		FreshDatagramHandler channel = owner.createChannel(address, route);
		// The reply task receives the new channel along with the callback and handle given at
		// construction.
		channel.addCompletion(new ReplyTask(this, channel, callback, handle));
	}

	/** Constructor.
	 * @param owner the owner socket factory.
	 * @param route the route to use.
	 */
	ConnectTask3(AbstractStreamFactory owner, NetContext address, ConnectionOptions route,
			NetContext callback, FreshDatagramHandler handle)
	{
		this.owner = owner;
		this.address = address;
		this.route = route;
		this.callback = callback;
		this.handle = handle;
	}
}
