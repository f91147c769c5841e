/*
 * Runnable that, when run, adds its stored action as a completion of the stored operation;
 * runOnShutdown schedules it on a target component.
 */
package prirono.syncexec2;

/** Associates an  additional runnable to a shutdown
 * 
 */
public class ContinuationTask implements Runnable {
	
	final OperationBase component;
	private final Action continuation;
	
	ContinuationTask(OperationBase component, Action continuation){
		this.component = component;
		this.continuation = continuation;
	}
	
	@Override
	public void run() {
		component.addCompletion(continuation);
	}

}
