/*
 * Forces the player of the given pull stream session into status 3 when run.
 */
package prirono.stream;

public class SessionStopTask implements Runnable {
    final PullStreamSession session;

    SessionStopTask(PullStreamSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        PullStreamSession.getPlayer(this.session).forceStatus((byte) 3);
    }
}
