/*
 * A scheduled step that flushes the owner's buffer. Only when flushBufferOf returns true is the
 * owner's write handler invoked, and runFlush follows on every run.
 */
package prirono;

import prirono.syncexec2.Operation;
import prirono.syncexec2.ScheduledAction;

/**
 * Flushes the buffered bytes of a WriteBufferedSocket, then lets its write handler write more.
 */
public final class WriteBufferTask extends ScheduledAction {
    private final WriteBufferedSocket owner;

    WriteBufferTask(WriteBufferedSocket owner, Operation scheduler, int priority) {
        super(scheduler, priority);
        this.owner = owner;
    }

    @Override
    protected void execute() {
        if (WriteBufferedSocket.flushBufferOf(owner, true)) {
            final Callback2 handler = WriteBufferedSocket.getWriteHandler(owner);
            // No handler may be set yet, and then the flush result is dropped.
            if (handler != null)
                handler.invoke();
        }
        // This also runs when the flush returned false.
        WriteBufferedSocket.runFlush(owner);
    }
}
