/*
 * Task tied to an owner's essential HTTP transaction. It returns at once if the owner is already
 * shut down or the transaction reports done. Otherwise it logs the transaction's status name and
 * tells the owner that the stream ended.
 */
package prirono;

public class EssentialShutdownTask2 implements Runnable
{
    final Http10StreamSocket2 owner;

    EssentialShutdownTask2(Http10StreamSocket2 p_owner)
    {
        owner = p_owner;
    }

    public void run()
    {
        if (owner.isShutdown() ||
            Http10StreamSocket2.getHttpTrans(owner).isDone()) return;
        Logger.logLevel("We shutdown " + owner +
                        " because essential object " + Http10StreamSocket2.getHttpTrans(owner) +
                        " shutdown with status " + Http10StreamSocket2.getHttpTrans(owner).getStatusName(),
                        10,
                        "http10sc");
        Http10StreamSocket2.notifyStreamEnd(owner,Http10StreamSocket2.getHttpTrans(owner));
    }
}
