package prirono.syncexec2;

/** Wraps an arbitrary startable inside
 *
 */
public final class ExecutionWrapper extends DelegatingEventBase implements Launchable {
	
	private final StartableOperation target;

	public ExecutionWrapper(StartableOperation target){
		this.target = target;
	}
	
	@Override
	public void start(){
		target.start();
	}
	
	/** @return The wrapped startable
	 */
	protected final StartableOperation getTarget(){
		return target;
	}

	/**
	 * The wrapped startable operation is the Operation target, so delegated operation calls
	 * reach it.
	 */
	@Override
	protected Operation operationTarget() {
		return getTarget();
	}
}
