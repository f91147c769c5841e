package prirono;

/**
 * A listening ScheduledConnection that takes an EventListener.
 */
public interface Listener2 extends ScheduledConnection {
	public void setListener(EventListener listener);
}
