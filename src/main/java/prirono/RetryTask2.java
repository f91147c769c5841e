/*
 * Only while the owner's status is 30104, grows the timeout by half, for example 10000 to 15000
 * ms, caps it at 12 hours and restarts the query.
 */
package prirono;

/**
 * Retry an operation.
 */
public class RetryTask2 implements Runnable
{
	final DirserverQuery owner;

	RetryTask2(DirserverQuery owner)
	{
		this.owner = owner;
	}

	/**
	 * @see java.lang.Runnable#run()
	 **/
	@Override
	public void run()
	{
		if (DirserverQuery.getStatus(owner) == 30104)
		{
			/* Increase the time-out by 50% til 12 hours. */
			DirserverQuery.setTimeoutMillis(owner, DirserverQuery.getTimeoutMillis(owner)
					+ DirserverQuery.getTimeoutMillis(owner) / 2);
			if (DirserverQuery.getTimeoutMillis(owner) > 1000 * 60 * 60 * 12)
			{
				DirserverQuery.setTimeoutMillis(owner, 1000 * 60 * 60 * 12);
			}
			/* Re-try. */
			owner.start();
		}
	}
}
