/*
 * Runnable that, when run, calls applyStatus on its operation with the stored code and reason;
 * toString names the reason and the operation.
 */
package prirono.syncexec2;

/** Shutdowns the component with the specified code and reason
 * 
 */
public class ShutdownWithReason implements Runnable {

	final OperationBase component;
	private final int code;
	private final Object reason;

	@Override
	public void run() {
		component.applyStatus(code, reason);
	}


	ShutdownWithReason(OperationBase component, int code, Object reason) {
		this.component = component;
		this.code = code;
		this.reason = reason;
	}

	@Override
	public String toString() {
		return "arShutdown("+reason+") on " + component;
	}
}
