/*
 * Drains the Receiver on a worker: work calls receiveNext with each polled item until it returns
 * false or the receiver's socket is null.
 */
package prirono;

public class ReceiveLoopTask extends prirono.syncexec2.WorkerTask 
{
    final Receiver receiver;

    @Override
    protected void work()
    {
	while (receiver.socket != null
	       && receiver.receiveNext(false, Receiver.getSource(receiver).poll()))
	    ;
    }

    ReceiveLoopTask(Receiver owner, prirono.syncexec2.TaskContext component)
    {
	super(component);

	receiver = owner;
    }
}
