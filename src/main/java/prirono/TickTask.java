/*
 * Runnable that passes the owner's cancel action and 1000L to ProxyExaminer3.scheduleAt.
 */
package prirono;

public class TickTask implements Runnable
{
	final ProxyExaminer3 owner;
	
	public void run()
	{
		ProxyExaminer3.scheduleAt(owner,1000L,ProxyExaminer3.getCancelAction(owner));
	}

	TickTask(ProxyExaminer3 owner)
	{
		this.owner=owner;
	}
}
