/*
 * Delivers a received datagram to the receiver registered on its listener, or logs and recycles it
 * when there is none.
 */
package prirono;

public class DatagramDeliveryTask implements Runnable
{
	final ReceivedDatagram owner;

	@Override
	public void run()
	{
		ResultListener callback = owner.listener.getConnection();
		if (callback == null)
		{
			if (owner.component.getClockTimer().owner.config.logEnabled)
				Logger.logDebug("Dropping " + owner.getSource() + " --> " + owner.listener.getEndpoint() + ": No receiver configured", null, 15, "socksys");
			
			// We need to call here, since no-one will recycle the datagram otherwise
			owner.listener = null;
			owner.recycle();
		}
		else
		{
			// As in the drop branch, the listener reference is cleared before the datagram leaves
			// this task.
			owner.listener = null;
			callback.onResult(owner);
		}
	}

	@Override
	public String toString()
	{
		// After run has cleared the listener field, this text shows null.
		return "ReceivedDatagram.deliver(" + owner.listener + ")";
	}

	DatagramDeliveryTask(ReceivedDatagram v)
	{
		owner = v;
	}
}
