/*
 * Scheduled connection whose listener is set as a ResultHandler and read back as a ComponentRoute.
 */
package prirono;

public interface ListenerHandler extends ScheduledConnection
{
	void setListener(ResultHandler trans);

	ComponentRoute getListener();
}
