package prirono;

import java.io.IOException;

import prirono.syncexec2.StatusFactory;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A socket whose reads, writes and close are done by the subclass and may throw; a failure shuts
 * the socket down with 40102.
 */
public abstract class AbstractChannel extends AbstractSyncSocket {
    protected AbstractChannel(SyncTSComponent component) {
        super(component);
    }

    /** Reads up to count bytes into buf. */
    public abstract int readBoundedImpl(OctoBuffer buf, int count) throws IOException;

    /** Writes what it can of source and consumes it. */
    public abstract int readBufferImpl(DataReader source) throws IOException;

    protected abstract void doClose() throws IOException;

    @Override
    public int readUpTo(OctoBuffer dst, int size) {
        try {
            return readBoundedImpl(dst, size);
        } catch (IOException e) {
            fail(e);
            return -1;
        }
    }

    @Override
    public int writeFromLimit(DataReader source, int limit) {
        try {
            if (source.size() <= limit) return readBufferImpl(source);
            int n = readBufferImpl(new OctoBuffer(source.read(0, limit), 0, limit));
            if (n > 0) source.skipBytes(n);
            return n;
        } catch (IOException e) {
            fail(e);
            return -1;
        }
    }

    @Override
    protected void onShutdown() {
        try {
            doClose();
        } catch (IOException e) {
            Logger.logFull(e, "When closing " + this, 138, "socksys");
        }
    }

    private void fail(IOException e) {
        shutdownWith(StatusFactory.createStatus(40102, e.getMessage()));
    }
}
