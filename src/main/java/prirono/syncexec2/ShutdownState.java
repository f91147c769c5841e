package prirono.syncexec2;

/** Tells a lot about a component being shutdown
 *
 */
public interface ShutdownState {
	/**
	 * Read-only view of a status; ShutdownWithStatusOf copies it to another component.
	 */
	public boolean isShutdown();
	
	/** Access to the status code 
	 */
	public int getStatusCode();
	
	public boolean hasRunningStatus();

	public boolean isDone();
	
	public String getStatusName();
	
	public Object getReason();
}
