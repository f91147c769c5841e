package prirono;

import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Serves data that is already in memory, such as a request body read with its header. With
 * endAtEmpty, reading past the data gives the end (-1), otherwise no data yet (0).
 */
public final class BufferedSource extends LifecycleComponent implements ConnectionEndpoint {
    private final DataReader data;
    private final boolean endAtEmpty;

    public BufferedSource(SyncTSComponent component, DataReader data, boolean endAtEmpty) {
        super(component);
        this.data = data;
        this.endAtEmpty = endAtEmpty;
    }

    @Override
    public int readUpTo(OctoBuffer buffer, final int limit) {
        if (this.data.isEmpty()) {
            return this.endAtEmpty ? -1 : 0;
        }
        return buffer.readFrom(this.data, limit);
    }

    @Override
    public int readBytes(final OctoBuffer buffer) {
        return this.readUpTo(buffer, 64000);
    }

    /**
     * All the data is here already, so a listener is told at once.
     */
    @Override
    public void installReadHandler(final Stoppable action) {
        if (action != null) {
            action.stop();
        }
    }

    @Override
    public void removeReadHandler(final Stoppable action) {
        if (action != null) {
            action.stop();
        }
    }

    @Override
    public boolean atEnd() {
        return this.data.isEmpty();
    }
}
