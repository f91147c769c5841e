/*
 * Deadline check that reports NEEDS_LATER to the listener only when the owner's connect result is
 * still not done and its recorded time has passed the deadline given at construction; in every
 * other case it does nothing.
 */
package prirono;

import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.SyncTSDelegate;

public class ConnectTimeoutTask implements Runnable
{
    final ProxyExaminer4 owner;
    private final long deadline;
    private final SyncTSDelegate listener;

    ConnectTimeoutTask(ProxyExaminer4 p_owner, long deadline, SyncTSDelegate listener)
    {
        owner = p_owner;
        this.deadline=deadline;
        this.listener=listener;

    }

    public void run()
    {
        ConnectResult connectResult=owner.getResult();
        if (connectResult.done==false &&
                connectResult.time>deadline) {
            listener.deliverStatus(StatusCodes.NEEDS_LATER);
        }
    }
}
