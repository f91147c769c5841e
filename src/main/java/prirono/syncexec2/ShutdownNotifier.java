/*
 * Runnable that, when run, calls the owner's removeReadHandler with a null handler.
 */
package prirono.syncexec2;

import prirono.Stoppable;

/** Release the output
 * 
 */
public class ShutdownNotifier implements Runnable {
	
	final OperationReadHttpHeaders owner;
	
	ShutdownNotifier(OperationReadHttpHeaders owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeReadHandler((Stoppable) null);
	}
}
