package prirono;

/**
 * An interface for a class that wants to listen to messages.
 */
public interface MessageListener 
{
	/**
	 * Handle a message.
	 * 
	 * @param destination
	 *            The destination for the message.
	 * @param msg
	 *            The message.
	 */
	public void onMessage(QualifiedName destination, Sized2 msg);
}
