/*
 * Asks the server for listen information and turns it, together with the player type, into one
 * resolution callback on the pull session's stream listener. onStart registers this session as a
 * receiver and sends a listen command. receive parses the listeninfo reply and ends the operation
 * with code 40001 on success or 40029 on bad input. The result is reported only after two things
 * happen: the reply has been parsed, and setPlayerType has been called. An on-demand stream that
 * allows osa seek but has no duration waits until setDurationFromUrl supplies one. A callback
 * parked in pendingResolve runs right after the result is reported.
 */
package prirono.stream;

import prirono.Logger;
import prirono.client.ProtocolConstants;
import prirono.client.Receiver;
import prirono.collect.util.IIterator;
import prirono.collect.util.ObjectLongHashMap;
import prirono.syncexec2.TimedOperation;
import prirono.util.CharsetUtil;
import prirono.util.ConfigParser;
import prirono.util.DurationFormatter;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

public final class ListenSession extends TimedOperation implements Receiver, ProtocolConstants {
    /**
     * Set only by setDurationFromUrl. Once it is true, shouldResolveNow can no longer return true.
     */
    private boolean durationKnown;
    private boolean nativeSeek;
    private boolean cuePoints;
    private boolean osaSeek;
    private String listenerStreamName;
    /**
     * Starts false and is set only by setPlayerType. resolveAndReport reports nothing until it is
     * true.
     */
    private boolean playerId = false;
    private boolean resultReported = false;
    /**
     * Run once, just after a result is reported, and cleared before it runs. PlaySession parks a
     * DelayedUrlTask here when a url arrives before the listen result is reported.
     */
    public Runnable pendingResolve = null;
    private PullSession2 pullSession;
    private boolean live;
    private XmlElement userConfig;
    /**
     * Like minLatency and duration, -1 means the value is unknown. The constructor starts all
     * three at -1.
     */
    private long maxLatency;
    private long minLatency;
    private long duration;
    /**
     * Maps each basestream name to its bitrate. It is null when the listeninfo has no multistream
     * child, and that case is reported as a plain basestream.
     */
    private ObjectLongHashMap multiStreamInfo;
    private final String description;

    private void resolveAndReport() {
        // Reports only if listeninfo is done, setPlayerType has been called, and shouldResolveNow
        // is false. If an on-demand osa-seek stream still lacks a duration, this path waits for
        // setDurationFromUrl. In every other state it only logs.
        if (this.isDone() && this.playerId && !this.shouldResolveNow()) {
            Logger.log((Object) "Resolving now.", 15, this.description);
            if (this.multiStreamInfo != null) {
                // Builds two parallel arrays in the map's key order. Each bitrate is stored as a
                // long and cast back to int for the listener.
                String[] names = new String[this.multiStreamInfo.size()];
                int[] bitrates = new int[this.multiStreamInfo.size()];
                Object[] keys = this.multiStreamInfo.keys();

                for (int i = 0; i < keys.length; ++i) {
                    names[i] = (String) keys[i];
                    bitrates[i] = (int) this.multiStreamInfo.get(names[i]);
                }

                this.pullSession.streamListener.gotMultiStreamInfo(names, bitrates);
            }

            if (this.userConfig != null) {
                this.pullSession.streamListener.gotStreamConfiguration(this.userConfig.toString());
            }

            // For live streams, DVR is offered only when both latencies are known. Native seek is
            // preferred over osa seek, and if neither is allowed the stream is reported as
            // no-seek. For example, minLatency 5000 and maxLatency 65000 give a span of 60000,
            // which is passed to resolvedOsaSeek.
            if (this.live) {
                if (this.hasLatencyRange()) {
                    if (this.nativeSeek) {
                        Logger.log((Object) ("Initializing live stream with native DVR (" + DurationFormatter.formatDurationLong(this.getLatencySpan()) + "). Player-id: " + this.playerId), 15, this.description);
                        this.pullSession.streamListener.resolvedNativeSeek(true, this.listenerStreamName);
                    } else if (this.osaSeek) {
                        Logger.log((Object) ("Initializing live stream with osa DVR: " + DurationFormatter.formatDurationLong(this.getLatencySpan()) + " (minLat: " + DurationFormatter.formatDurationLong(this.minLatency) + ", maxLat: " + DurationFormatter.formatDurationLong(this.maxLatency) + "). (cue points?: " + this.cuePoints + "). Player-id: " + this.playerId), 15, this.description);
                        this.pullSession.streamListener.resolvedOsaSeek(true, this.getLatencySpan(), this.listenerStreamName);
                    } else {
                        Logger.log((Object) ("Listeninfo says that there is DVR, but selplayertype says that neither native-seek nor osa-seek is possible. (minLat: " + DurationFormatter.formatDurationLong(this.minLatency) + ", maxLat: " + DurationFormatter.formatDurationLong(this.maxLatency) + "). We tell the api-user that it is a non-DVR live stream."), 10, this.description);
                        this.pullSession.streamListener.resolvedNoSeek(true, this.listenerStreamName);
                    }
                } else {
                    Logger.log((Object) ("Initializing live stream (without DVR). Player-id: " + this.playerId), 15, this.description);
                    this.pullSession.streamListener.resolvedNoSeek(true, this.listenerStreamName);
                }
            } else if (this.nativeSeek) {
                Logger.log((Object) ("Initializing on-demand native seek stream. Player-id: " + this.playerId), 15, this.description);
                this.pullSession.streamListener.resolvedNativeSeek(false, this.listenerStreamName);
            } else if (this.osaSeek) {
                // The duration comes from listeninfo or from setDurationFromUrl. If it is still
                // -1, osa seek cannot be offered, so the stream is reported as no-seek.
                if (this.duration != -1L) {
                    Logger.log((Object) ("Initializing on-demand osa seek stream. Duration: " + DurationFormatter.formatDurationLong(this.duration) + "(is from url:" + this.durationKnown + ") . Player-id: " + this.playerId), 15, this.description);
                    this.pullSession.streamListener.resolvedOsaSeek(false, this.duration, this.listenerStreamName);
                } else {
                    Logger.log((Object) "Neither listeninfo nor the first url had a duration for this on-demand stream, but selplayertype says that osaseek is possible. ", 10, this.description);
                    this.pullSession.streamListener.resolvedNoSeek(false, this.listenerStreamName);
                }
            } else {
                Logger.log((Object) ("Selplayertype says that neither native-seek nor osa-seek nor cue-points is possible for this ondemand stream. (minLat: " + DurationFormatter.formatDurationLong(this.minLatency) + ", maxLat: " + DurationFormatter.formatDurationLong(this.maxLatency) + "). We tell the api-user that it is a non-DVR live stream."), 10, this.description);
                this.pullSession.streamListener.resolvedNoSeek(false, this.listenerStreamName);
            }

            // The flag is set before the pending task runs, so that task already sees
            // isResultReported as true. The field is cleared first so the same task is never run
            // twice.
            this.resultReported = true;
            if (this.pendingResolve != null) {
                Runnable pending = this.pendingResolve;
                this.pendingResolve = null;
                pending.run();
            }
        } else {
            Logger.log((Object) ("Can not report result (yet?). Got listeninfo ok: " + this.isDone() + ", got player-id: " + this.playerId), 15, this.description);
        }

    }

    public boolean isResultReported() {
        return this.resultReported;
    }

    public ListenSession(PullSession2 pullSession) {
        super(pullSession.component);
        this.pullSession = pullSession;
        // Live is the default until a listeninfo reply says "ond".
        this.live = true;
        this.userConfig = null;
        this.maxLatency = -1L;
        this.minLatency = -1L;
        this.duration = -1L;
        this.multiStreamInfo = null;
        this.description = pullSession.logTag + "-lis";
    }

    @Override
    public String toString() {
        String text;
        // Describes the parsed listeninfo; it returns "no data" until the operation is done.
        if (!this.isDone()) {
            text = "no data";
        } else {
            text = "";
            if (this.live) {
                text = text + "live, minLatency: " + this.minLatency + ", maxLatency: " + this.maxLatency + ", ";
            } else {
                text = text + "ond, duration: " + this.duration + ", ";
            }

            if (this.multiStreamInfo == null) {
                text = text + "basestream, ";
            } else {
                text = text + "multistream (" + CharsetUtil.join(this.multiStreamInfo.keys()) + "), ";
            }

            if (this.userConfig != null) {
                text = text + this.userConfig.toXmlString() + ", ";
            }
        }

        return text;
    }

    @Override
    protected void onStart() {
        // The receiver is registered before the listen command is sent, so the receiver is already
        // in place when the reply is handled.
        this.addCompletion(this.pullSession.registerReceiver(this, false));
        this.addCompletion(new ListenResolveTask(this));
        XmlNode listenNode = new XmlNode("e");
        listenNode.setAttribute("cmd", "listen");
        this.pullSession.send(listenNode);
    }

    public long getSeekLength() {
        // For on-demand streams it returns the duration, which may be -1. For live streams it
        // returns maxLatency minus minLatency, or -1 if either latency is unknown; for example,
        // 5000 and 65000 give 60000.
        return !this.live ? this.duration : (this.hasLatencyRange() ? this.getLatencySpan() : -1L);
    }

    @Override
    public void receive(XmlNode node) {
        // Only listeninfo messages are handled; anything else is left alone.
        if (node.getAttributeOrDefault("cmd", "").equals("listeninfo")) {
            node.setAttribute("hasBeenHandled", "true");
            String type = node.getAttributeOrDefault("type", (String) null);
            if ("live".equals(type)) {
                this.live = true;
            } else {
                // A missing type attribute also lands here, because "ond".equals(null) is false.
                // The operation then fails with 40029 and live stays true.
                if (!"ond".equals(type)) {
                    this.live = true;
                    Logger.log((Object) ("Got unknown type in listeninfo: " + type), 5, this.description);
                    this.shutdownWithCode(40029);
                    return;
                }

                this.live = false;
            }

            this.userConfig = node.childOrDefault("userconfig", (XmlElement) null);
            if (this.live) {
                // A missing or unparsable attribute leaves the value at -1, meaning unknown.
                this.minLatency = ConfigParser.parseLongOr(node.getAttributeOrDefault("minlatency", "-1"), -1L);
                this.maxLatency = ConfigParser.parseLongOr(node.getAttributeOrDefault("maxlatency", "-1"), -1L);
            } else {
                this.duration = ConfigParser.parseLongOr(node.getAttributeOrDefault("duration", "-1"), -1L);
            }

            XmlElement multiStream = node.childOrDefault("multistream", (XmlElement) null);
            if (multiStream != null) {
                // A new map with default 0 replaces any earlier one.
                this.multiStreamInfo = new ObjectLongHashMap(0L);
                IIterator iterator = multiStream.childrenNamed("basestream").iterator();

                while (iterator.hasNext2()) {
                    XmlElement baseStream = (XmlElement) iterator.next();
                    String name = baseStream.getAttributeOrDefault("name", (String) null);
                    int bitrate = ConfigParser.parseIntOr(baseStream.getAttributeOrDefault("bitrate", "-1"), -1);
                    // A basestream without a name, or without a parsable bitrate, fails the whole
                    // listeninfo. Entries already put into the map stay there.
                    if (name == null || bitrate == -1) {
                        this.shutdownWithCode(40029);
                        this.pullSession.reportError("Basestream node of listeninfo error: " + node.toXmlString());
                        return;
                    }

                    this.multiStreamInfo.put(name, bitrate);
                }
            }

            // 40001 is the success code that ends this operation once everything has been parsed.
            this.shutdownWithCode(40001);
        }

    }

    /**
     * Ignored unless this session is waiting for a duration. Setting durationKnown makes
     * shouldResolveNow false, which lets resolveAndReport report osa seek with this duration.
     */
    public void setDurationFromUrl(long duration) {
        if (this.shouldResolveNow()) {
            Logger.log((Object) ("Setting resolved duration from url: " + duration), 15, this.description);
            this.duration = duration;
            this.durationKnown = true;
            this.resolveAndReport();
        }

    }

    /**
     * Stores the seek abilities chosen for the player. Whether this call reports the result
     * depends on whether listeninfo has already been parsed.
     */
    public void setPlayerType(String streamName, boolean nativeSeek, boolean osaSeek, boolean cuePoints) {
        this.playerId = true;
        this.listenerStreamName = streamName;
        this.nativeSeek = nativeSeek;
        this.osaSeek = osaSeek;
        this.cuePoints = cuePoints;
        this.resolveAndReport();
    }

    private long getLatencySpan() {
        // For example, minLatency 2000 and maxLatency 32000 give 30000. The result is meaningful
        // only when hasLatencyRange is true.
        return this.maxLatency - this.minLatency;
    }

    static void resolveAndReportStatic(ListenSession session) {
        session.resolveAndReport();
    }

    private boolean hasLatencyRange() {
        return this.maxLatency != -1L && this.minLatency != -1L;
    }

    public boolean shouldResolveNow() {
        // True only for a parsed, not-yet-reported on-demand stream that allows osa seek but not
        // native seek, and that still has no duration from listeninfo or from a url.
        return !this.resultReported && this.isDone() && !this.live && !this.nativeSeek && this.osaSeek && this.duration == -1L && !this.durationKnown;
    }
}
