/*
 * Moves the owning DirserverQuery out of status 30102 or 30103 back to 30100. It either arms a
 * ten-minute timeout or restarts the query; any other status is left alone.
 */
package prirono;

public
class StateRunner implements Runnable {

    final DirserverQuery owner;

    @Override
    public
    void
    run () {

        switch (DirserverQuery.getStatus(owner)) {
        case 30102:
            DirserverQuery.setStatus(owner, 30100);
            // Stored first, so the delay read back on the next line is the same 600000 ms.
            DirserverQuery.setTimeoutMillis(owner, 600000);
            owner.scheduler.scheduleAfterDelay(DirserverQuery.getTimeoutMillis(owner), DirserverQuery.getTimeoutTask(owner));
            break;

        case 30103:
            DirserverQuery.setStatus(owner, 30100);
            owner.start();
            break;

        default:
            break;
        }
    }

    StateRunner (final DirserverQuery query) {
        this.owner = query;
    }
}
