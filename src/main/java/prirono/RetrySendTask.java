/*
 * Each run counts one retry. When the count reaches the number of retry delays, the task subtracts
 * the socket count from the pending ports and finishes with 40001 if none remain. Otherwise it
 * schedules itself again and resends probes.
 */
package prirono;

/**
 * Sends the UDP probes again until the retry delays are used up.
 */
public class RetrySendTask implements Runnable
{
	final UdpExamOperation owner;

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		if (owner.isShutdown())
		{
			if (UdpExamOperation.isDebugEnabled())
			{
				Logger.logLevel("retrySend is shutdown (" + owner.getStatusName() + "), returning",
						15, "pe.UdpExO");
			}
			return;
		}
		// The next wait is the gap between consecutive delays; with delays {0,500,1500}, the first
		// run reaches index 1 and waits 500−0=500 ms.
		UdpExamOperation.setFirstRetryScheduled(owner, UdpExamOperation.getFirstRetryScheduled(owner) + 1);
		if (UdpExamOperation.getFirstRetryScheduled(owner) == UdpExamOperation.getRetryDelays().length)
		{
			int pendingPorts = UdpExamOperation.getPendingPorts(owner)
					- UdpExamOperation.getSockets(owner).length;
			UdpExamOperation.setPendingPorts(owner, pendingPorts);
			if (pendingPorts <= 0)
			{
				if (UdpExamOperation.isDebugEnabled())
				{
					Logger.logLevel(
							"There was at least one udp port that we could not connect to.",
							15, "pe.UdpExO");
				}
				UdpExamOperation.finishWith(owner, 40001);
			}
			return;
		}
		/* Schedule next send. */
		int delay = UdpExamOperation.getRetryDelays()[UdpExamOperation.getFirstRetryScheduled(owner)]
				- UdpExamOperation.getRetryDelays()[UdpExamOperation.getFirstRetryScheduled(owner) - 1];
		Logger.logLevel("Scheduling next retrySend in " + delay + " ms.",
				15, "pe.UdpExO");
		// The next run is scheduled before the resends.
		UdpExamOperation.scheduleOn(owner, delay, UdpExamOperation.getRetryRunnable(owner));
		/* Now send the datagrams again where no answer has come yet. */
		for (int i = 0; i < UdpExamOperation.getSockets(owner).length; i++)
		{
			// Only sockets with a client probe and no confirmed working port are probed again.
			if (UdpExamOperation.getClientProbes(owner)[i] != null
					&& !UdpExamOperation.getPortWorking(owner)[i])
			{
				UdpExamOperation.dispatchSendProbe(owner, i);
			}
		}
	}

	RetrySendTask(UdpExamOperation owner)
	{
		this.owner = owner;
	}
}
