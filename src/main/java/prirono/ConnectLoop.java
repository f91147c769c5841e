package prirono;

import prirono.syncexec2.ScheduledAction;
import prirono.syncexec2.Operation;

/**
   Steps the owner as long as it asks for it, then registers or unregisters it
   with its stream and adds it as a listener once.
 */
public class ConnectLoop extends ScheduledAction
{
	final Streamified owner;

	@Override
	protected void execute()
	{
		while(owner.dispatch(Streamified.checkPending(owner), owner.stream.isWritable()));

		// The owner is registered with its stream while it has a current value, and unregistered
		// otherwise.
		if(owner.readHandler!=null) owner.stream.onAdd(owner);
		else owner.stream.onRemove(owner);

		// The finished flag is set before adding the listener, so the owner is added as a listener
		// at most once.
		if(!Streamified.isFinished(owner) && owner.writeHandler!=null)
		{
			Streamified.setFinished(owner,true);
			owner.stream.addListener(owner);
		}
	}

	ConnectLoop(Streamified streamified, Operation groupControl)
	{
		super(groupControl);
		owner = streamified;
	}
}
