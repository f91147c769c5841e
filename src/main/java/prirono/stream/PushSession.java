/*
 * Runs the push direction of a stream session. When the channel connects, it builds a PushSession2
 * from the stream name, push options, config, type and stats map. It attaches that controller
 * through the same hook used for pull sessions and starts it. The session is its own problem
 * listener, so each problem without the "normal" id triggers a throttled new session. Progress
 * completion does nothing here.
 */
package prirono.stream;

import prirono.client.Channel2;
import prirono.collect.util.HashMap;
import prirono.Logger;
import prirono.osa2.listeners.ProblemListener;

public final class PushSession extends StreamSession implements ProblemListener {
    private PushSession2 streamController;
    private final HashMap pushOptions = new HashMap();
    private final HashMap pushStats = new HashMap();
    protected final StreamPusher pusher;
    protected final String streamName;
    protected final String streamType;
    protected final String streamConfig;

    protected PushSession(OctoSystem system, String streamName, String streamType, String streamConfig, StreamPusher pusher) {
        super("push", system, pusher);
        this.pusher = pusher;
        this.streamName = streamName;
        this.streamType = streamType;
        this.streamConfig = streamConfig;
        // The session listens to its own problems so it can restart after failures.
        this.problemListener = this;
    }

    @Override
    protected void onConnected(Channel2 channel) {
        this.streamController = new PushSession2(this.component, channel, this.streamName, this.pushOptions, this.streamConfig, this.streamType, this.pushStats);
        this.attachPullSession(this.streamController);
        this.streamController.start();
    }

    @Override
    protected void finishProgress() {
    }

    @Override
    protected AbstractSession getPullSession() {
        return this.streamController;
    }

    @Override
    public void gotProblem(Problem problem) {
        // Normal problems are ignored. Any other problem starts a throttled new session instead of
        // restarting in a tight loop.
        if (!problem.hasProblemId("normal")) {
            Logger.log((Object) ("Got non-normal problem " + problem + ", so we call initializeNoBusyLoop(). "), 5, "stmpu");
            this.throttledNewSession();
        }

    }
}
