/*
 * When run, logs the owning ProxyConnector's host and status name at level 15.
 */
package prirono;

/**
 * Log when we shut down.
 */
public class ShutdownLogger2 implements Runnable
{

	ShutdownLogger2(ProxyConnector owner)
	{
		this.owner = owner;
	}

	final ProxyConnector owner;

	@Override
	public void run()
	{
		Logger.logLevel("CTPES(comp, proxies, " + owner.host
				+ ") shut down: " + owner.getStatusName(), 15, "pe.CToPES");
	}
}
