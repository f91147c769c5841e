/*
 * Builds a ProxyExaminer2 from the owner's scheduler and proxy list, stores it on the owner before
 * starting it, then registers a CallbackTask2 to run once that examiner completes.
 */
package prirono;

/**
 * A task that creates a ProxyExaminer2.
 */
public class CreateConnectionTask implements Runnable
{

	final ProxyExaminer4 owner;

	CreateConnectionTask(ProxyExaminer4 owner)
	{
		this.owner = owner;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		/* Start the connect. */
		ProxyExaminer2 tmp = new ProxyExaminer2(owner.scheduler, ProxyExaminer4
				.getProxies(owner));
		ProxyExaminer4.setExaminer(owner, tmp);
		tmp.start();
		tmp.addCompletion(new CallbackTask2(this, tmp));
	}

	static ProxyExaminer4 getOwner(CreateConnectionTask this1)
	{
		return this1.owner;
	}
}
