/*
 * Runnable that, when run, makes its operation take over the target's status with the stored
 * status string, first logging the target's status name under logTag when that tag is not null.
 */
package prirono.syncexec2;

import prirono.Logger;

public class ShutdownWithStatusOf implements Runnable {

	final OperationBase component;
	private final String logTag;
	private final ShutdownState target;
	private final String status;

	ShutdownWithStatusOf(OperationBase component, String logTag, ShutdownState toWaitFor, String status) {
		this.component = component;
		this.logTag = logTag;
		this.target = toWaitFor;
		this.status = status;
	}

	@Override
	public void run() {

		if (logTag != null)
			Logger.logLevel("Shutsdown "+component+" because "+target+" shutdown with status "+target.getStatusName(), 15, logTag);

		component.takeOverStatus(target, status);
	}

	@Override
	public String toString(){
		return "arShutdownWithStatusOf("+target+") on "+component;
	}
}
