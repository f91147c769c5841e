package prirono;

import prirono.syncexec2.Status;

/**
 * Scheduled on every socket of a group: runs the next task once all of them are ready. The first
 * failed socket completes the owner instead.
 */
final class DependentTaskRunner implements Runnable {
    private final AbstractSocketHandler owner;
    private final ScheduledConnection[] sockets;
    private Runnable next;

    DependentTaskRunner(final AbstractSocketHandler owner, final ScheduledConnection[] sockets,
            final Runnable next) {
        this.owner = owner;
        this.sockets = sockets;
        this.next = next;
    }

    @Override
    public void run() {
        if (next == null) {
            return;
        }
        try {
            for (final ScheduledConnection socket : sockets) {
                final Status failed = AbstractSocketHandler.resolveStatic(socket, null);
                if (failed != null) {
                    next = null;
                    AbstractSocketHandler.handleStatic(owner, failed, null);
                    return;
                }
            }
        } catch (final NotReadyException notYet) {
            // Another socket schedules this again when it is ready.
            return;
        }
        final Runnable r = next;
        next = null;
        r.run();
    }
}
