/*
 * Each run calls Multiplexer.ping on the owning Multiplexer.
 */
package prirono;

public class ServiceRunner implements Runnable
{
	final Multiplexer owner;

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		Multiplexer.ping(owner);
	}

	ServiceRunner(Multiplexer owner)
	{
		this.owner = owner;
	}
}
