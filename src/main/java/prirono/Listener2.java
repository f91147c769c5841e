package prirono;

/**
 * Channel2 that takes an EventListener.
 */
public interface Listener2 extends Channel2 {
	public void setListener(EventListener listener);
}
