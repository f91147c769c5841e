package prirono.stream;

import prirono.Logger;
import prirono.LanguageListener;
import prirono.client.ProtocolConstants;
import prirono.client.Receiver;
import prirono.client.Channel2;
import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ChainedException;
import prirono.util.StringCodec;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

/**
 * Pull-side session that joins an inner PullSession, which opens the link, with a ListenSession
 * for the player. onStart starts the PullSession with PullSessionCheckTask as its completion. The
 * session counts as ready once it is running, the open has finished and no auth is pending.
 * startPlayback then attaches a play session given through startPlaySession, or starts listening
 * alone, or runs onNoPlay. Inbound messages answer player-type requests, apply the selected player
 * type to the listen session, decode umeta and pass every other command to the stream listener.
 */
public final class PullSession2 extends AbstractSession implements Receiver, ProtocolConstants {
    /**
     * "sespull" plus the connection's string form.
     */
    protected final String logTag;
    protected final CombinedPlayerListener streamListener;
    /**
     * When true, received umeta data is passed on to the stream listener.
     */
    public boolean umetaEnabled = false;
    /**
     * Built once in the constructor with one player child per PlayerTypeInfo, and sent whenever a
     * reqplayertype arrives.
     */
    private final XmlNode playerTypeMessage;

    @Override
    protected void handleMessage(final XmlNode msg) {
        final String cmd = msg.getAttributeOrDefault("cmd", "");
        if (cmd.equals("reqplayertype")) {
            sendPlayerType();
        } else if (cmd.equals("selplayertype")) {
            // A missing player attribute gives null; each flag is true only when its attribute
            // equals "true", ignoring case, so absent flags are false.
            listenSessionPlayer.setPlayerType(msg.getAttributeOrDefault(
                    "player", null), msg
                    .getAttributeOrDefault("nativeseek",
                            "false").equalsIgnoreCase("true"), msg
                    .getAttributeOrDefault("osaseek",
                            "false").equalsIgnoreCase("true"), msg
                    .getAttributeOrDefault("cuepoints",
                            "false").equalsIgnoreCase("true"));
        } else {
            // umeta also falls through to handleXml below, whether or not umetaEnabled is set.
            if (cmd.equals("umeta")) {
                if (umetaEnabled) {
                    String payload64 = msg.getAttributeOrDefault(
                            "payload64", null);
                    byte[] payload;
                    // A missing payload64 gives a null payload; a decode failure reports a
                    // protocol error and returns before handleXml sees the message.
                    if (payload64 != null)
                        try {
                            payload = StringCodec.decodeBase64(payload64);
                        } catch (final ChainedException e) {
                            this.reportError("Could not base-64 decode umeta data: "
                                    + e);
                            return;
                        }
                    else
                        payload = null;
                    XmlElement metaInfo = msg.childOrDefault("umeta",
                            (XmlElement) null);
                    streamListener.gotUMetaData(metaInfo == null ? null : metaInfo.toString(), payload);
                } else
                    Logger.logLevel(
                            "We got some umeta-data, but no listener was registered on the StreamPlayer.",
                            15, logTag);
            }
            streamListener.handleXml(cmd, msg);
        }
    }

    private PlaySession playSession;
    /**
     * Set through setWaitingForAuth and cleared by setAuthInfo; while true, isReady is false and
     * startPlayback does not attach a play session.
     */
    private boolean waitingForAuth = false;
    /**
     * When true and there is nothing to attach, startPlayback starts the listen session on its
     * own.
     */
    public boolean listenWithoutPlay = false;
    public boolean sendTime = false;
    public LanguageListener playerListener = null;

    private final PullSession pullSession;
    protected final ListenSession listenSessionPlayer;
    /**
     * Run when playback goes on without a play session, or does not start at all.
     */
    public Runnable onNoPlay = null;
    /**
     * Acts only once ready. A set play session that has not started is attached, added and run
     * with the listen session. Without one, the listen session alone starts if listenWithoutPlay is
     * set. In every case without a started play session, onNoPlay runs.
     */
    private void startPlayback() {
        // runPendingTasks runs first, so the start time is recorded before any playback decision;
        // it does nothing when not ready.
        runPendingTasks();
        if (isReady() && playSession != null
                && !playSession.hasStarted()) {
            // The play session gets this pull session before being attached as a child, and the
            // listen session is started only if it has not started yet.
            playSession.attachPullSession(this);
            attachChild(playSession);
            if (!listenSessionPlayer.hasStarted())
                listenSessionPlayer.start();
        } else if (isReady() && listenWithoutPlay
                && !listenSessionPlayer.hasStarted()) {
            listenSessionPlayer.start();

            if (onNoPlay != null)
                onNoPlay.run();
        } else {
            // Reached when not ready, or when the play session already started, or when there is
            // nothing to play and listenWithoutPlay is off.
            String s = "toPlay==null: " + (playSession == null);
            String s1 = "pull.isRunning():" + this.isRunning() + ", isOpen:"
                    + pullSession.isShutdown() + ", waitingForAuth:"
                    + waitingForAuth;
            if (playSession != null)
                s += ", playing.isStarted(): "
                        + playSession.hasStarted();
            Logger.logLevel("No need to play since: " + s1 + ", " + s, 15,
                    logTag);
            if (onNoPlay != null)
                onNoPlay.run();
        }
    }

    protected void notifyStreamInfo(final String url, final long onDemandStreamDuration, final long liveTime, final boolean canPlayLive) {
        // The duration goes to the listener before the URL.
        streamListener.gotNewOnDemandStreamDuration(onDemandStreamDuration);
        streamListener.gotUrl(url, liveTime, canPlayLive);
    }


    final private String pullUrl;
    public PullSession2(final SyncTSComponent component,
            Channel2 connection, final CombinedPlayerListener listener,
            String unvalidatedUrl, String key,
            PlayerTypeInfo[] playerTypes, String localPut, MapCollection ingestData, HashMap playerValues) {
        // playerTypes must be non-null, since its length is read while building the player-type
        // message.
        super(unvalidatedUrl, component, connection);
        logTag = "sespull" + connection.toString();
        this.streamListener = listener;
        this.pullUrl = this.buildUrl(unvalidatedUrl, null);
        //First inner session
        pullSession = new PullSession( this, pullUrl, key, localPut);
        pullSession.addLinkOptions(ingestData);
        pullSession.addExtraParams(playerValues);
        attachChild(pullSession);
        //Second inner session
        listenSessionPlayer = new ListenSession(this);
        attachChild(listenSessionPlayer);
        playerTypeMessage = new XmlNode("e").setAttribute("cmd", "playertype");
        for (int i = 0; i < playerTypes.length; i++) {
            playerTypeMessage.addChild(new XmlNode("player").setAttribute(
                    "id", playerTypes[i].id)
                    .setAttribute("name", playerTypes[i].name)
                    .setAttribute("version", playerTypes[i].version));
        }
    }

    @Override
    protected void onStart() {
        Logger.logLevel(this + "Starting pull session",
                15, logTag);
        // The check task is added before start, so it is in place when the inner pull session
        // completes.
        pullSession.addCompletion(new PullSessionCheckTask(this));
        pullSession.start();
    }

    private int attemptCount = 0;
    protected int incrementAttempts() {
        // Pre-increment, so the first call returns 1.
        return ++attemptCount;
    }
    public void setAuthInfo(final String authInfo, final String authHash) {
      // While the inner pull session is still running, the auth info is only logged and dropped.
      if (pullSession.isRunning()) {
            Logger.logLevel(
                    "Someone is asking us to set auth info, but we are still waiting for isopen (how did they get an authid?)",
                    15, logTag);
      } else {
            XmlNode aia = new XmlNode("e");
            aia.setAttribute("cmd", "setoptions")
                    .setAttribute("authinfo", authInfo)
                    .setAttribute("authhash", authHash);
            this.send(aia);
            // Clearing the flag before startPlayback lets isReady become true, so a waiting play
            // session can be attached.
            waitingForAuth = false;
            startPlayback();
        }
    }

    @Override
    public boolean isReady() {
        return this.isRunning()
                && pullSession.isDone()
                && !waitingForAuth;
    }

    @Override
    public String toString() {
        return "PullSes(" + pullUrl + ") ";
    }

    static boolean checkSession(PullSession2 session, Status status) {
        return session.shutdownWith(status);
    }

    protected boolean isPlaying(PlaySession playing) {
        return playSession == playing;
    }

    public void startPlaySession(final PlaySession toPlay) {
        // Replaces any earlier play session; if the session is not ready yet, onNoPlay runs now
        // and playback waits for a later startPlayback call.
        playSession = toPlay;
        startPlayback();
    }

    private void sendPlayerType() {
        if (playerTypeMessage != null)
            send(playerTypeMessage);
    }

    /**
     * These static accessors give other classes in the package access to the inner session, the
     * auth flag, playback start, status completion and the player-type reply.
     */
    static PullSession getOpenSession(PullSession2 session) {
        return session.pullSession;
    }

    static void setWaitingForAuth(PullSession2 session, boolean waitingForAuth) {
        session.waitingForAuth = waitingForAuth;
    }

    static void triggerPlayback(PullSession2 session) {
        session.startPlayback();
    }

    static boolean completeSession(PullSession2 session, int status, Object detail) {
        return session.applyStatus(status, detail);
    }

    static void requestPlayerType(PullSession2 session) {
        session.sendPlayerType();
    }
}
