package prirono;

public interface ListenerHandler extends Channel2
{
	/**
	 * Sets and reads back the dispatcher bound to this channel.
	 */
	void setListener(ResultHandler trans);

	ComponentRoute getListener();
}
