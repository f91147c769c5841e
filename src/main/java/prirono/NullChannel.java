/*
 * A socket whose reads always return -1 and whose writes discard input. It reports 1000 bytes
 * available, answers control command 14 with TRUE and every other command with null. It begins
 * shutting down with the given status as soon as it is built. If a read handler is set at init, a
 * ReadLoop is scheduled to drive it.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * A channel that carries no data.
 */
public final class NullChannel extends AbstractSyncSocket {
    private ComponentRoute output;
    private ComponentRoute input;

    public NullChannel(
            SyncTSComponent parent,
            prirono.syncexec2.Status status,
            ComponentRoute output,
            ComponentRoute input) {
        super(parent);
        this.output = output;
        this.input = input;
        shutdownWith(status);
    }

    public NullChannel(
            SyncTSComponent parent,
            prirono.syncexec2.Status status) {
        // Uses NULL_STREAM for both routes.
        this(parent, status,
                NullStream.NULL_STREAM, NullStream.NULL_STREAM);
    }

    @Override
    public void onInit() {
        if (readHandler != null) {
            component.scheduleMT(new ReadLoop(this));
        }
    }

    @Override
    public ComponentRoute getInputStream() {
        return output;
    }

    @Override
    public ComponentRoute getOutputStream() {
        return input;
    }

    @Override
    public int available() {
        return 1000;
    }

    @Override
    public Object handleControl(int command, Object arg) {
        return command == 14 ? Boolean.TRUE : null;
    }

    @Override
    public int readUpTo(prirono.util.OctoBuffer dst, int len) {
        // Every read is refused with -1.
        return -1;
    }

    @Override
    protected void onShutdown() {
        // Only a channel that is still running schedules the 40103 reason runnable on shutdown.
        if (isRunning()) {
            component.scheduleMT(createReasonRunnable(
                    40103,
                    "Null shutdown because EOF was written"));
        }
    }

    @Override
    public int writeFromLimit(prirono.util.DataReader dr, int limit) {
        // A write discards up to limit bytes from the reader, or returns 0 once the channel is
        // done.
        return isDone() ? 0 : (int) dr.skipBytes(limit);
    }

    @Override
    public String toString() {
        return "NullChannel " + output + " --> " + input;
    }
}
