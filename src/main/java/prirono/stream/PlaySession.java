/*
 * Runs one play request inside an open pull session. onStart checks that the pull session is set
 * and ready, takes the next play id, and sends a play command. That command carries any extra
 * parameters and local-put value, plus an optional seek child built from the seek type and value.
 * receive handles only messages whose pid matches. For a url message, it works out the seek
 * offset, passes the duration to the listen session if needed, and then either forwards the stream
 * info or parks it until the listen result is reported. Stopping through register sends stop2 and
 * holds the shutdown under a preventor keyed by the play id. allowShutdown releases it when
 * isstopped2 arrives. Status and time-info messages update the state holders and the stream
 * listener.
 */
package prirono.stream;

import prirono.Logger;
import prirono.client.ProblemFactory;
import prirono.client.ProtocolConstants;
import prirono.client.Problem2;
import prirono.client.Receiver;
import prirono.collect.util.HashMap;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlNode;

public final class PlaySession extends TimedOperation implements Receiver, ProtocolConstants {
    /**
     * One counter shared by every instance; the first session to start gets id "1", the next "2",
     * and so on.
     */
    private static int idCounter = 0;
    private boolean stopped = false;
    /**
     * Run in onStart before the play id is assigned; the copy constructor carries it over.
     */
    public Runnable startAction = null;
    private PullSession2 pullSession = null;
    private String playId = null;
    private ProbeTimeSession timeInfoListener = null;
    private final StringStateHolder baseStreamInfo = new StringStateHolder(this);
    private final IntStateHolder multiStreamInfo = new IntStateHolder(this);
    private final StringStateHolder sourceStreamInfo = new StringStateHolder(this);
    private final StringStateHolder mcastStreamInfo = new StringStateHolder(this);
    protected final HashMap extraParams = new HashMap();
    /**
     * Codes 0 and 1 send no seek. Code 2 means extra latency, 3 a live start time, and 4, 5 and 6
     * an on-demand seek with scale ot, mt or pm.
     */
    private byte seekType;
    private long seekValue;
    private final String localPut;

    @Override
    public void receive(XmlNode node) {
        if (node.getAttributeOrDefault("pid", "").equals(String.valueOf(this.playId))) {
            node.setAttribute("hasBeenHandled", "true");
            String cmd = node.getAttributeOrDefault("cmd", "");
            if (cmd.equals("url")) {
                String playerUrl = node.getAttributeOrDefault("playerurl", (String) null);
                if (playerUrl == null) {
                    this.pullSession.reportError("no playerurl attribute in url");
                } else {
                    try {
                        // playafterbuffer counts only if it equals "true", ignoring case; a
                        // missing attribute means false.
                        boolean playAfterBuffer = node.getAttributeOrDefault("playafterbuffer", "false").equalsIgnoreCase("true");
                        // A missing attribute gives -1. Text that does not parse throws a
                        // ChainedException, which is reported as an error below.
                        long duration = ConfigParser.parseLong(node.getAttributeOrDefault("duration", "-1"));
                        long seekOffset = ConfigParser.parseLong(node.getAttributeOrDefault("seekoffset", "-1"));
                        // If the server sends no offset, it is derived from the seek this session
                        // requested (see computeSeekOffset).
                        if (seekOffset == -1L) {
                            Logger.log((Object) "Setting seek-off-set from requested position.", 10, this.describe());
                            seekOffset = this.computeSeekOffset(duration);
                        }

                        this.stopped = true;
                        // The url's duration is passed on only when the listen session is waiting
                        // for one. That step may itself report the listen result.
                        if (this.pullSession.listenSessionPlayer.shouldResolveNow()) {
                            this.pullSession.listenSessionPlayer.setDurationFromUrl(duration);
                        }

                        // Stream info is forwarded only after the listen result is reported. Until
                        // then it is parked in pendingResolve, and a later url replaces an earlier
                        // one that has not run yet.
                        if (this.pullSession.listenSessionPlayer.isResultReported()) {
                            this.pullSession.notifyStreamInfo(playerUrl, duration, seekOffset, playAfterBuffer);
                        } else {
                            Logger.log((Object) "Delaying url since listeninfo has not been resolved yet.", 15, this.describe());
                            this.pullSession.listenSessionPlayer.pendingResolve = new DelayedUrlTask(this, playerUrl, duration, seekOffset, playAfterBuffer);
                        }
                    } catch (ChainedException e) {
                        this.pullSession.reportError("Integer parse error in url: " + e);
                    }
                }
            } else if (cmd.equals("isstopped2")) {
                // While still running, isstopped2 fails the operation with the problem parsed from
                // the node. After a stop it lets the held shutdown complete.
                if (this.isRunning()) {
                    this.shutdownWith(Problem2.parseOrNull(node, true));
                } else {
                    this.allowShutdown((Object) String.valueOf(this.playId));
                }
            } else if (cmd.equals("statusstream")) {
                // The non-short-circuit | updates both holders even when the first one changed.
                // The listener is told once if either value changed.
                if (this.baseStreamInfo.setValue(node.getAttributeOrDefault("stream", (String) null)) | this.multiStreamInfo.setValue(ConfigParser.parseIntOr(node.getAttributeOrDefault("rateset", "-1"), -1))) {
                    this.checkBaseStreamInfo();
                }

                if (this.sourceStreamInfo.setValue(node.getAttributeOrDefault("source", (String) null)) | this.mcastStreamInfo.setValue(node.getAttributeOrDefault("mcaststatus", (String) null))) {
                    this.checkStreamSource();
                }
            } else if (this.timeInfoListener != null && this.timeInfoListener.handleTimeInfo(node)) {
                Logger.log((Object) "Time req answered. ", 15, this.describe());
            } else if (cmd.equals("timeinfo") && !node.hasAttribute("tid")) {
                TimeInfo info = ProbeTimeSession.createTimeInfo(node);
                Logger.log((Object) ("Got " + info), 15, this.describe());
                this.pullSession.streamListener.gotTimeInfo(info);
            } else {
                Logger.log((Object) ("Unknown message with pid " + this.playId + ": " + cmd), 15, this.describe());
            }
        }

    }

    @Override
    protected void onStart() {
        // Both checks end the operation with a local internal error instead of sending anything.
        if (this.pullSession == null) {
            this.shutdownWith(ProblemFactory.localInternalError("Pull session must be set before calling start."));
        } else if (!this.pullSession.isReady()) {
            this.shutdownWith(ProblemFactory.localInternalError("Pull session must be open before calling start."));
        } else {
            if (this.startAction != null) {
                this.startAction.run();
            }

            this.playId = nextPlayId();
            this.dependOn(this.pullSession);
            this.addCompletion(this.pullSession.registerReceiver(this, false));
            this.addCompletion(new FlushTask(this));
            XmlNode playNode = new XmlNode("e");
            playNode.setAttribute("cmd", "play");
            playNode.setAttribute("pid", this.playId);
            if (!this.extraParams.isEmpty()) {
                playNode.putAttributes(this.extraParams);
            }

            if (this.localPut != null) {
                playNode.setAttribute("localput", this.localPut);
            }

            if (this.pullSession.sendTime) {
                playNode.setAttribute("sendtime", "true");
            }

            XmlNode seekNode = this.buildSeekNode();
            if (seekNode != null) {
                playNode.addChild(seekNode);
            }

            // Reports the current holder values at start; this reaches the listener only if this
            // session is the pull session's current play.
            this.checkBaseStreamInfo();
            this.checkStreamSource();
            this.pullSession.send(playNode);
            // A probe requested before start has no pid yet, so it gets the pid and is started
            // here.
            if (this.timeInfoListener != null) {
                this.timeInfoListener.setPid(this.playId);
                this.timeInfoListener.start();
            }
        }

    }

    /**
     * Builds the seek child for the play command, or returns null for types 0, 1 or any unknown
     * code. For example, type 4 with value 30000 gives an ondseek node with value 30000 and scale
     * ot.
     */
    private XmlNode buildSeekNode() {
        XmlNode node = null;
        switch (this.seekType) {
            case 0:
                break;
            case 1:
            default:
                break;
            case 2:
                node = (new XmlNode("liveseek")).setAttribute("extralatency", String.valueOf(this.seekValue));
                break;
            case 3:
                node = (new XmlNode("liveseek")).setAttribute("starttime", String.valueOf(this.seekValue));
                break;
            case 4:
                node = (new XmlNode("ondseek")).setAttribute("value", String.valueOf(this.seekValue)).setAttribute("scale", "ot");
                break;
            case 5:
                node = (new XmlNode("ondseek")).setAttribute("value", String.valueOf(this.seekValue)).setAttribute("scale", "mt");
                break;
            case 6:
                node = (new XmlNode("ondseek")).setAttribute("value", String.valueOf(this.seekValue)).setAttribute("scale", "pm");
        }

        return node;
    }

    /**
     * Does nothing after shutdown. Each call attaches a new probe with a fresh id from the pull
     * session and replaces the previous reference. The probe starts now if this session has
     * started; otherwise onStart starts it.
     */
    public void requestTimeInfo(boolean logEnabled, TimeInfoListener listener) {
        if (!this.isShutdown()) {
            ProbeTimeSession probe = new ProbeTimeSession(this, String.valueOf(this.pullSession.incrementAttempts()), listener);
            probe.logEnabled = logEnabled;
            this.attachChild(probe);
            this.timeInfoListener = probe;
            if (this.hasStarted()) {
                this.timeInfoListener.setPid(this.playId);
                this.timeInfoListener.start();
            }
        }

    }

    private void checkStreamSource() {
        if (this.pullSession.isPlaying(this)) {
            this.pullSession.streamListener.gotStreamInfo(this.sourceStreamInfo.value, this.mcastStreamInfo.value);
        } else {
            Logger.log((Object) "We got some new current stream source info, but not for the current play session.", 15, this.describe());
        }

    }

    public void addReadyCheck(Runnable runnable) {
        this.addCompletion(new ReadyCheckTask(this, runnable));
    }

    /**
     * Types 2 and 5 use the seek value as the offset. Type 6 treats the seek value as per-mille of
     * the duration, and every other type gives -1.
     */
    private long computeSeekOffset(long duration) {
        long offset = -1L;
        switch (this.seekType) {
            case 0:
            case 1:
            case 3:
            case 4:
            default:
                break;
            case 2:
                offset = this.seekValue;
                break;
            case 5:
                offset = this.seekValue;
                break;
            case 6:
                // If the url has no duration, the listen session's seek length is used instead;
                // that can still be -1, and then the offset stays -1.
                if (duration == -1L) {
                    duration = this.pullSession.listenSessionPlayer.getSeekLength();
                }

                // per-mille of the duration
                if (duration != -1L) {
                    // The division comes first, so the remainder is dropped. For example, 600000 /
                    // 1000 * 250 = 150000, and 1999 / 1000 * 500 = 500.
                    offset = duration / 1000L * this.seekValue;
                }
        }

        return offset;
    }

    private void checkBaseStreamInfo() {
        if (this.pullSession.isPlaying(this)) {
            this.pullSession.streamListener.gotBaseStreamInfo(this.baseStreamInfo.value, this.multiStreamInfo.value);
        } else {
            Logger.log((Object) "We got some new current stream info, but not for the current play session.", 15, this.describe());
        }

    }

    protected void send(XmlNode node) {
        this.pullSession.send(node);
    }

    /**
     * Stops the session. If it is not running, or the pull session is already shut down, it shuts
     * down without a stop message. Otherwise it adds a preventor keyed by the play id, shuts down
     * and sends stop2. The isstopped2 branch of receive then calls allowShutdown with that same
     * key.
     */
    @Override
    public void register(SyncStatus status) {
        Logger.log((Object) "Stop called on play session.", 15, this.describe());
        if (!this.isRunning()) {
            this.shutdownWith((Status) status);
        } else if (this.pullSession != null && this.pullSession.isShutdown()) {
            Logger.log((Object) "Stop called on play session, but parent pull session is also shut down, so we do nothing here.", 15, this.describe());
            this.shutdownWith((Status) status);
        } else {
            Logger.log((Object) (this.pullSession + "Stopping play session."), 15, this.describe());
            this.addPreventor(String.valueOf(this.playId));
            this.shutdownWith((Status) status);
            XmlNode stopNode = new XmlNode("e");
            stopNode.setAttribute("cmd", "stop2");
            stopNode.setAttribute("pid", String.valueOf(this.playId));
            this.pullSession.send(stopNode);
        }

    }

    /**
     * Copies the seek type and value, the component, the start action and the extra parameters.
     * The pull session, play id, local-put value and state holders are not copied.
     */
    public PlaySession(PlaySession other) {
        this(other.seekType, other.seekValue, other.component);
        this.startAction = other.startAction;
        this.extraParams.putAll(other.extraParams);
    }

    /**
     * For example, "tag-play3", or "null-playX" when there is no pull session and no id yet.
     */
    protected String describe() {
        String pullTag = this.pullSession == null ? "null" : this.pullSession.logTag;
        String id = this.playId == null ? "X" : this.playId;
        return pullTag + "-play" + id;
    }

    private PlaySession(byte seekType, long seekValue, SyncTSComponent component, String localPut) {
        super(component);
        this.seekType = seekType;
        this.seekValue = seekValue;
        this.localPut = localPut;
    }

    public PlaySession(byte seekType, long seekValue, SyncTSComponent component) {
        this(seekType, seekValue, component, (String) null);
    }

    /**
     * Starts straight away, so the pull session must already be ready or onStart fails the
     * operation.
     */
    public void attachPullSession(PullSession2 pullSession) {
        this.pullSession = pullSession;
        this.start();
    }

    private static String nextPlayId() {
        ++idCounter;
        return String.valueOf(idCounter);
    }

    static PullSession2 getPullSession(PlaySession session) {
        return session.pullSession;
    }

    /**
     * Returns the holder filled from the rateset attribute.
     */
    static IntStateHolder getControlBaseStreamInfo(PlaySession session) {
        return session.multiStreamInfo;
    }

    /**
     * Returns the holder filled from the mcaststatus attribute.
     */
    static StringStateHolder getTimeInfoSource(PlaySession session) {
        return session.mcastStreamInfo;
    }

    static void checkBaseStreamInfoStatic(PlaySession session) {
        session.checkBaseStreamInfo();
    }

    static void checkStreamSourceStatic(PlaySession session) {
        session.checkStreamSource();
    }

    static StringStateHolder getSourceStreamInfo(PlaySession session) {
        return session.sourceStreamInfo;
    }

    static StringStateHolder getBaseStreamInfo(PlaySession session) {
        return session.baseStreamInfo;
    }
}
