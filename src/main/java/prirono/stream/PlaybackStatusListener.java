/*
 * Turns permille progress values into controller state. Exactly 1000 clears the progress-pending
 * flag and any other value sets it; for example, 999 or 1001 both leave progress pending. The
 * value is then always reported through reportProgressFor.
 */
package prirono.stream;

import prirono.Acceptor;

public class PlaybackStatusListener implements Acceptor {
  final StreamSession controller; 

    @Override
    public void accept(final int permil) {
        if (permil == 1000) {
            StreamSession.setProgressPending(controller, false);
        } else {
            StreamSession.setProgressPending(controller, true);
        }
        StreamSession.reportProgressFor(controller, permil);
    }
    PlaybackStatusListener(StreamSession controller) {
        this.controller = controller;
    }
}
