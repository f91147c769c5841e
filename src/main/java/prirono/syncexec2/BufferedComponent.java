/*
 * Holds a ConnectionEndpoint, an OctoBuffer and a pair of size bounds, and on init binds a
 * PollingRunnable to the endpoint as its read handler, but only while the component still has a
 * running status. The package-level static accessors let other classes read and change the bounds,
 * the endpoint and the buffer without subclassing. shutdownWith forwards a code to
 * shutdownWithCode. setLimit and setMaxSize both write the same maxSize field.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.ConnectionEndpoint;
import prirono.Stoppable;
import prirono.util.OctoBuffer;

public class BufferedComponent extends MappedComponent {
    private int minSize;
    private final ConnectionEndpoint buffer;
    private final Stoppable bufferFlag;
    private int maxSize;
    private OctoBuffer bufferSource;

    protected void onFlush() {
    }
    @Override
    protected final void onInit() {
        // stop() runs before the running check, so the flag is stopped even when no handler ends
        // up bound.
        this.bufferFlag.stop();
        if (hasRunningStatus()) {
            bindHandler(this.buffer, this.bufferFlag);
        }
    }
    public BufferedComponent(ConnectionEndpoint r, int minMax) {
        // The buffer capacity is capped at 64 while both bounds take minMax: minMax 100 gives
        // OctoBuffer(64) with bounds 100 and 100, and minMax 10 gives OctoBuffer(10).
        this(r, new OctoBuffer((minMax<64? minMax: 64)), minMax, minMax);
    }
    public BufferedComponent(ConnectionEndpoint c, int min, int max) {
        this(c, new OctoBuffer(max), min, max);
    }

    public BufferedComponent(ConnectionEndpoint buffer, OctoBuffer bufferSource, int minSize, int maxSize) {
        super(buffer.getComponent());
        this.bufferFlag = new PollingRunnable(this);
        Assert.checkAssertion(minSize<=maxSize);
        this.buffer = buffer;
        this.bufferSource = bufferSource;
        this.minSize = minSize;
        this.maxSize = maxSize;
        // Registers a shutdown check on the endpoint through detachOnError; if the endpoint does
        // not keep the deferred task, the check is held in pending instead.
        detachOnError(this.buffer);
    }

    /** The high-water mark: at most this many bytes are read. */
    public final void setLimit(int limit) {
        this.maxSize = limit;
    }

    public final OctoBuffer getBufferSource() {
        return this.bufferSource;
    }

    static boolean shutdownWith(BufferedComponent component, int status) {
        return component.shutdownWithCode(status);
    }
    static int getMinSize(BufferedComponent component) {
        return component.minSize;
    }
    static void setMinSize(BufferedComponent component, int minSize) {
        component.minSize = minSize;
    }
    static int getMaxSize(BufferedComponent component) {
        return component.maxSize;
    }
    static void setMaxSize(BufferedComponent component, int maxSize) {
        component.maxSize = maxSize;
    }
    static ConnectionEndpoint getSource(BufferedComponent component) {
        return component.buffer;
    }
    static OctoBuffer getBuffer(BufferedComponent component) {
        return component.bufferSource;
    }
}
