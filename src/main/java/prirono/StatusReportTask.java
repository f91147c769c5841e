package prirono;

import prirono.syncexec2.ShutdownState;

/**
 * Passes the status of a delegator's closed delegate on to the delegator.
 */
final class StatusReportTask implements Runnable {
    private final ListenDelegator owner;

    StatusReportTask(ListenDelegator owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.setResult((ShutdownState) owner.delegate, "listen");
    }
}
