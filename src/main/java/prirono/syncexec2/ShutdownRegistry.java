package prirono.syncexec2;

/** Define interface for shutdown disassociation
 *
 */
public interface ShutdownRegistry {

	/**
	 * Contract only; how registered statuses are used is up to implementations.
	 */
	public void register(SyncStatus status); 
	
	public void requestShutdown();
}
