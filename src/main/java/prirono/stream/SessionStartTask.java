/*
 * Forces the player of the given pull stream session into status 2 when the task runs.
 */
package prirono.stream;

public class SessionStartTask implements Runnable {
    final PullStreamSession session;

    SessionStartTask(PullStreamSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        PullStreamSession.getPlayer(this.session).forceStatus((byte) 2);
    }
}
