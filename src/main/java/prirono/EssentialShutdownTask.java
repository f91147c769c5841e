/*
 * Reacts to an essential connection: while it is not done, the owner is shut down with that
 * connection's shutdown state after its status is logged; once done, the owner is marked ready and
 * its handler updated.
 */
package prirono;

import prirono.syncexec2.ShutdownState;

public class EssentialShutdownTask implements Runnable
{
	final Http10StreamSocket owner;
	private final HttpPostConnection essential;
	
	public void run() 
	{
		if(!essential.isDone()) 
		{
			Logger.logLevel("We shutdown "+owner+" because essential object "+essential+" shutdown with "+
					"status "+essential.getStatusName(),10,"http10cc"); 
			Http10StreamSocket.dispatchGd(owner,(ShutdownState)essential); 
		} 
		else { owner.ready=true; owner.updateHandler(); }
	}
	EssentialShutdownTask(Http10StreamSocket owner,HttpPostConnection essential) 
		{ this.owner=owner; this.essential=essential; }
}
