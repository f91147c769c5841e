/*
 * Mirrors the state of an SSL stream channel into the ready ops of a selectable socket.
 * updateState sets or clears bits 8 and 4 from the engine's outbound size, the buffered app data
 * and the inbound state. It then installs or removes the write and read handlers on the underlying
 * socket, and the statusListening and changeListening flags track which are installed. It ends by
 * scheduling or cancelling the component lock in applyPlayback. applyInterest reruns updateState
 * and then schedules refreshTask on the component.
 */
package prirono;

import prirono.syncexec2.SyncStatus;

public final class SessionStateSync extends SelectableSocket {
    final SslStreamChannel host;
    private final Runnable refreshTask = new CallbackTask3(this);
    private final Callback2 statusListener = new ExchangeHandler(this);
    private final Stoppable changeListener = new FlushTask6(this);
    boolean statusListening, changeListening;

    void updateState() {
        // Flag 8: nothing pending in the engine, or the channel is closed
        boolean wantSyn = host.engine.getOutboundSize() == 0
                || SslStreamChannel.isClosed(host);
        if (wantSyn) {
            setReadyOps(getReadyOps() | 8);
        } else {
            setReadyOps(getReadyOps() & ~8);
        }
        // Flag 4: data can be read, or the input has ended
        boolean wantRead = !SslStreamChannel.getAppBuffer(host).isEmpty()
                || host.engine.hasInbound() || host.engine.needsFlush()
                || SslStreamChannel.isInboundDone(host);
        if (wantRead) {
            setReadyOps(getReadyOps() | 4);
        } else {
            setReadyOps(getReadyOps() & ~4);
        }
        // A write handler is wanted while writing, or while the engine still holds outbound data
        // on an open channel (bit 8 clear).
        boolean wantStatus = isWriting() || !wantSyn;
        // The flags record what is installed, so each handler is installed or removed once per
        // transition rather than on every call.
        if (statusListening != wantStatus) {
            statusListening = !statusListening;
            if (statusListening) {
                SslStreamChannel.getSocket(host).installWriteHandler(statusListener);
            } else {
                SslStreamChannel.getSocket(host).removeWriteHandler(
                        statusListener);
            }
        }
        // Once closed, the read handler is kept only while nothing is readable.
        boolean wantChange = isClosed() && !wantRead;
        if (changeListening != wantChange) {
            changeListening = !changeListening;
            if (changeListening) {
                SslStreamChannel.getSocket(host)
                        .installReadHandler(changeListener);
            } else {
                SslStreamChannel.getSocket(host)
                        .removeReadHandler(changeListener);
            }
        }
        // Runs last because applyPlayback reads changeListening, which must already be settled
        // above.
        applyPlayback();
    }

    /** Bit 4 of the ready ops, as updateState sets it: data can be read. */
    boolean isReadable() {
        return (getReadyOps() & 4) != 0;
    }

    /** Some interest (read, write, accept or connect) is still registered. */
    boolean hasPendingOp() {
        return getInterest() != 0;
    }

    public SessionStateSync(SslStreamChannel host) {
        super(host.component);
        this.host = host;
    }

    private void applyPlayback() {
        // The lock is scheduled only when closed with no read handler pending; any other state
        // cancels it.
        if (isClosed() && !changeListening) {
            SslStreamChannel.getComponentLock(host).schedule();
        } else {
            SslStreamChannel.getComponentLock(host).cancel();
        }
    }

    /**
     * Static entry so other classes can rerun applyPlayback without a full updateState.
     */
    static void refreshState(SessionStateSync component) {
        component.applyPlayback();
    }

    static SslStreamChannel getHost(SessionStateSync sessionStateSync) {
        return sessionStateSync.host;
    }

    @Override
    protected void applyInterest(int interest) {
        // The interest argument is not read; readiness is recomputed from the channel state
        // instead.
        updateState();
        getComponent().scheduleMT(refreshTask);
    }

    @Override
    public void register(SyncStatus status) {
    }
}
