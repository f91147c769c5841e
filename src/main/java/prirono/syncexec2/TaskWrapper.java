package prirono.syncexec2;

import prirono.AbstractSocketHandle;
import prirono.LongPair2;

public class TaskWrapper extends AbstractSocketHandle {
    final RetryingOperation outer;

    TaskWrapper(RetryingOperation outer, SyncTSComponent c, LongPair2 addr, Object ancillary, String msgSource) {
        super(c, addr, ancillary, msgSource);
        this.outer = outer;
    }

    /**
     * Opening restarts outer. Closing shuts outer down with its last code and discards the
     * result.
     */
    @Override
    protected void onOpen() {
        RetryingOperation.restartOf(outer);
    }

    @Override
    protected void onClose() {
        RetryingOperation.shutdownWithCodeOf(outer, RetryingOperation.lastCodeOf(outer));
    }
}
