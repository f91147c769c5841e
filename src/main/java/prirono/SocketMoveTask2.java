/*
 * Moves a TcpSocket's channel onto the TcpSelector cached for its owner's config, over two runs.
 * The first run clears firstAttempt, hands itself to the selector and queues the continuation. The
 * second run executes the continuation, wraps the channel in a new TcpSocket on that selector and
 * gives it to the sink with callback. Each run first checks that a selector exists and uses the
 * same transport. A failed check, or an IOException while wrapping, executes the old channel and
 * gives the sink a NullChannel carrying SHUTDOWN_ERROR.
 */
package prirono;

import java.io.IOException;
import java.util.Objects;

import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;
import prirono.util.TaskFactory;

public class SocketMoveTask2 implements Runnable {

    private final SyncTSComponent component;
    private final OctoBuffer callback;
    final TcpSocket owner;
    /**
     * Closure task over the source channel, built once and used on both runs: queued immediately
     * on the first run, executed directly on the second.
     */
    final Runnable continuation;
    boolean firstAttempt;
    private final ResultHandler sink;

    @Override
    public void run() {
        // The selector is looked up again on each run, so both runs repeat the null and transport
        // checks.
        final TcpSelector selector = (TcpSelector) this.component.getCachedResult(TcpSocket.getOwner(owner).config);
        if (selector == null) {
            Logger.logLevel("Move failed: Dest factory is null. Src is "
                    + TcpSocket.getOwner(owner).transport, 10, "TcpSel");
            reportFailure();
        } else if (selector.transport != TcpSocket.getOwner(this.owner).transport) {
            Logger.logLevel("Cannot move from "
                    + TcpSocket.getOwner(owner).transport + " to "
                    + selector.transport, 5, "TcpSel");
            reportFailure();
        } else if (firstAttempt) {
            // Cleared before forwarding, so the selector's run takes the wrap branch.
            firstAttempt = false;
            TcpSelector.enqueue(selector, this);
            this.component.enqueueImmediate(continuation);
        } else {
            this.component.executeNow(this.continuation);
            final TcpSocket result;
            try {
                result = new TcpSocket(Objects.requireNonNull(selector), TcpSocket.getChannel(owner), true);
                NetContext.scheduleCleanup(result);
            } catch (final IOException ex) {
                Logger.logFull(ex, "Move failed: could not create new socket wrapper", 12, "TcpSel");
                reportFailure();
                return;
            }
            this.sink.handle(this.callback, result);
        }
    }

    /**
     * The NullChannel keeps the old socket's output and input streams, so the sink still sees both
     * ends.
     */
    private void reportFailure() {
        TcpSocket.getChannel(owner).execute();
        this.sink.handle(callback, new NullChannel(this.component,
                StatusCodes.SHUTDOWN_ERROR, owner.getOutputStream(),
                owner.getInputStream()));
    }

    SocketMoveTask2(final TcpSocket src1,
            final SyncTSComponent component1,
            final ResultHandler dest,
            final OctoBuffer callback) {
        owner = src1;
        component = component1;
        sink = dest;
        this.callback = callback;
        firstAttempt = true;
        continuation = TaskFactory.createClosureTask(TcpSocket.getChannel(src1));
    }
}
