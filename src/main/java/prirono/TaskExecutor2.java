package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.syncexec2.DnsLookup;

/**
   Starts a lookup of the targets, with a one minute timeout, and hands the task
   on when it completes.
 */
public class TaskExecutor2 implements TaskExecutor
{
	final HttpLogSender2 owner;
	private final Url[] targets;
	private final CircularArrayList pending;

	@Override
	public void execute(Runnable r)
	{
		// Each call starts a fresh lookup of all targets.
		final DnsLookup dock = new DnsLookup(HttpLogSender2.componentOf(owner),targets);
		// 60000 ms, the one minute timeout.
		dock.scheduleRestart(60000);
		dock.start();
		// r is held by the completion and handed on when the lookup completes.
		dock.addCompletion(new ServerListUpdater(this,dock,targets,pending,r));
	}

	TaskExecutor2(HttpLogSender2 aSchedulerProxy, Url[] addresses, CircularArrayList atPosArray)
	{
		owner = aSchedulerProxy;
		targets = addresses;
		pending = atPosArray;
	}
}
