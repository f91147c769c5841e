package prirono;

/**
 * A simple Callback with an argument (just like a method).
 */
public interface Event {
	/**
	 * Handle an Event.
	 * 
	 * @param data
	 *            An implementation specific data object.
	 */
	public void handle(Object data);
}
