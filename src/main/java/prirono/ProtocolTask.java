/*
 * Drains the owner pipe's queue and closes the peer pipe when drain returns true; if a
 * ChainedException is thrown, its message goes to the owner's onMessage instead.
 */
package prirono;

/**
 * This task closes pipes when needed.
 */
public class ProtocolTask extends prirono.syncexec2.ScheduledAction {
    final PacketPipe owner;

    @Override
    protected void execute() {
        try {
            if (PacketPipe.getQueue(owner).drain(owner)) {
                PacketPipe.closePipe(PacketPipe.getPeer(owner));
            }
        } catch (prirono.util.ChainedException e) {
            owner.onMessage(e.getMessage());
        }

    }

    ProtocolTask(PacketPipe owner, prirono.syncexec2.Operation parent) {
        super(parent);
        this.owner = owner;
    }

}
