/*
 * Logs, then resets the retry delay at each examine queue index of a ProxyExaminer3, so every
 * backoff starts over.
 */
package prirono;

public class ResetBackoffTask implements Runnable
{
	final ProxyExaminer3 owner;

	ResetBackoffTask(ProxyExaminer3 u)
	{
		owner = u;
	}

	@Override
	public void run()
	{
		Logger.logLevel("We have success for some time; so now we reset all backoff timeouts", 15, "pxy.back");

		// The loop bound is the examine queue count, so the retry delay array must be at least
		// that long.
		for (int i = 0 ; i < ProxyExaminer3.getExamineQueues(owner).length ; i++)
		{
			ProxyExaminer3.getRetryDelays(owner)[i].reset();
			ProxyExaminer3.getRetryDelays(owner)[i].reset();
		}
	}
}
