/*
 * Wraps the request's transport so readers see end-of-stream after the declared body length,
 * counting down the owner's bodyLength on each read. Installing and removing read handlers is
 * forwarded only while body remains. finishLimit detaches from the transport once the count
 * reaches zero or the transport ends.
 */
package prirono;

import prirono.syncexec2.LifecycleComponent;
import prirono.util.OctoBuffer;

/**
 * Caps traffic from inner at owner.bodyLength bytes. The owner's counter is shared and decremented
 * as bytes pass.
 */
public final class LimitedStream extends LifecycleComponent implements ConnectionEndpoint {
    /**
     * Set while a read handler is installed on inner, so finishLimit knows whether one must be
     * removed.
     */
    boolean listening;
    private final DispatchedHttpRequest owner;
    ConnectionSource inner;

    @Override
    public int readUpTo(OctoBuffer buffer, final int limit) {
        int count;
        if (this.inner == null || this.isShutdown() || this.owner.bodyLength == 0L) {
            count = -1;
        } else {
            // Clamps the read to what remains of the body. With 100 bytes left, a 64000-byte read
            // asks inner for at most 100, and the cast cannot overflow because the value is then
            // below limit.
            final int max = (limit > this.owner.bodyLength) ? ((int) this.owner.bodyLength) : limit;
            count = this.inner.readUpTo(buffer, max);
            // A negative count from inner ends the body early, and the shared counter is forced to
            // zero so later reads also return -1.
            if (count < 0) {
                this.finishLimit();
            } else {
                final DispatchedHttpRequest owner = this.owner;
                owner.bodyLength -= count;
                if (this.owner.bodyLength == 0L) {
                    this.finishLimit();
                }
            }
        }
        return count;
    }

    LimitedStream(final DispatchedHttpRequest request) {
        super(request.component);
        this.owner = request;
        this.inner = request.transport;
        // Registering the transport ties it to this component's lifecycle.
        this.registerTask(request.transport);
    }

    @Override
    public void installReadHandler(final Stoppable action) {
        if (!this.isShutdown() && this.owner.bodyLength != 0L) {
            this.listening = true;
            this.inner.installReadHandler(action);
        }
    }

    /**
     * Releases inner. Its read handler is removed only when the last listener call installed one.
     */
    private void finishLimit() {
        this.owner.bodyLength = 0L;
        if (this.listening) {
            this.inner.removeReadHandler((Stoppable) null);
        }
        this.inner = null;
    }

    @Override
    public void removeReadHandler(final Stoppable action) {
        if (!this.isShutdown() && this.owner.bodyLength != 0L) {
            this.listening = false;
            this.inner.removeReadHandler(action);
        }
    }

    @Override
    public int readBytes(final OctoBuffer buffer) {
        // Reads in chunks of at most 64000 bytes.
        return this.readUpTo(buffer, 64000);
    }

    @Override
    public boolean atEnd() {
        return this.listening;
    }
}
