/*
 * Removes the target stream session from the system's session collection when the task runs.
 */
package prirono.stream;

public class SessionRemoveTask implements Runnable {
    final OctoSystem session;
    private final StreamSession target;

    SessionRemoveTask(OctoSystem session, StreamSession target) {
        this.session = session;
        this.target = target;
    }

    @Override
    public void run() {
        OctoSystem.getSessions(this.session).remove(this.target);
    }
}
