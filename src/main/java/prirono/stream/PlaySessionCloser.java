/*
 * Runs when a play session has closed and takes its problem from the session. If that session is
 * still the owner's current play session, it moves the player's status from 4 to 2 and passes the
 * problem to the owner. For any other play session it only logs, so the user does not see problems
 * from sessions that are no longer active.
 */
package prirono.stream;

import prirono.Logger;
import prirono.client.Problem2;

public class PlaySessionCloser implements Runnable {
    final PullStreamSession owner;
    private final PlaySession playSession;

    @Override
    public void run() {
        Problem2 problem = Problem2.fromRequestStrict(this.playSession);
        // Compares by identity, so a replaced play session closing late does not affect the
        // player.
        if (this.playSession == PullStreamSession.getPlaySession(this.owner)) {
            Logger.log((Object) ("Play session closed down (without pull session closed). Problem was " + problem), 15, "stmpl");
            PullStreamSession.getPlayer(this.owner).transitionStatus((byte) 4, (byte) 2);
            this.owner.notifyProblem(problem);
        } else {
            Logger.log((Object) ("Non-active play session closed down (we hold back problem from user). Problem was " + problem), 15, "stmpl");
        }

    }

    PlaySessionCloser(PullStreamSession owner, PlaySession playSession) {
        this.owner = owner;
        this.playSession = playSession;
    }
}
