/*
 * Clears the socket's draining flag and then asks it to drain its queue, in that order.
 */
package prirono;

public class ResetTask implements Runnable {

    final BufferedPacketSocket owner;

    @Override
    public void run() {
        BufferedPacketSocket.setDraining(owner, false);
        owner.drainQueue();
    }

    ResetTask(BufferedPacketSocket bpc) {
        owner = bpc;
    }
}
