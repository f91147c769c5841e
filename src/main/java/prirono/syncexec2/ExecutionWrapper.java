package prirono.syncexec2;

import prirono.Startable;

/** Wraps an arbitrary startable inside
 *
 */
public final class ExecutionWrapper extends DelegatingEventBase implements Launchable {
	
	private final Startable target;

	public ExecutionWrapper(Startable target){
		this.target = target;
	}
	
	@Override
	public void start(){
		target.start();
	}
	
	/** @return The wrapped startable
	 */
	protected final Startable getTarget(){
		return target;
	}

	/**
	 * The wrapped startable is handed out as the Operation target, so delegated operation calls
	 * reach it.
	 */
	@Override
	protected Operation operationTarget() {
		return (Operation) getTarget();
	}
}
