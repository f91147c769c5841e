/*
 * Pull-type stream session. Once the shared system hands it a channel it builds a PullSession2,
 * and it relays that session's player callbacks to whichever optional listeners are set, logging
 * when one is missing. Init and pull params go to each new pull session; play params are copied
 * into each new PlaySession. playAtPosition, abortPlay and onConnected together decide whether a
 * play session is started, dropped or replayed on a new pull session.
 */
package prirono.stream;

import prirono.LanguageListener;
import prirono.Logger;
import prirono.client.Channel2;
import prirono.client.Problem2;
import prirono.client.ProblemFactory;
import prirono.collect.util.HashMap;
import prirono.osa2.listeners.MultiStreamInfoListener;
import prirono.osa2.listeners.StreamConfigurationListener;
import prirono.osa2.listeners.StreamInfoListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.StreamingAuthenticator;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.osa2.listeners.UMetaDataListener;
import prirono.syncexec2.SyncStatus;
import prirono.util.xml.XmlElement;

public final class PullStreamSession extends StreamSession implements CombinedPlayerListener {
	/**
	 * Holds the current or last play session. onConnected may replace it with a copy to replay it,
	 * and abortPlay may clear it.
	 */
	private PlaySession playSession;
	public StreamPlayerListener streamPlayerListener;
	public TimeInfoListener timeInfoListener;
	public UMetaDataListener metaDataListener;
	public MultiStreamInfoListener multiStreamInfoListener;
	public StreamInfoListener streamInfoListener;
	public StreamConfigurationListener streamConfigurationListener;
	public StreamingAuthenticator streamingAuthenticator;
	/**
	 * Rebuilt on every onConnected; null until the first channel arrives.
	 */
	private PullSession2 pullSession;
	/**
	 * Last duration passed to the listener; -1 until one arrives.
	 */
	private long streamDuration=-1;
	/**
	 * Copied into listenWithoutPlay when a pull session is built, so a change affects only later
	 * pull sessions.
	 */
	public boolean infoOnly=false;
	
	private final HashMap playParams = new HashMap();
	private final HashMap pullParams = new HashMap();
	private final HashMap initParams = new HashMap();
	/**
	 * Installed as the pull session's playerListener only if a streamingAuthenticator exists at
	 * onConnected time.
	 */
	private final LanguageListener authenticatorListener=new IdAuthenticationListener(this);
	public final String streamName;
	/**
	 * Gets forceStatus on each new url and is passed to the authenticator.
	 */
	private final StreamPlayer player2;

	@Override
	protected PullSession2 getPullSession() {
		return this.pullSession;
	}

	public void gotBaseStreamInfo(String name, int bitrate) {
		if (this.multiStreamInfoListener==null)
			Logger.logLevel((Object) "We got some new current stream info, but no multiStreamInfoListener was registered on the StreamPlayer.", 15, "stmpl");
		else
			this.multiStreamInfoListener.gotBaseStreamInfo(name, bitrate);
	}

	public void gotMultiStreamInfo(String[] amtStreams, int[] streamLevels) {
		if (this.multiStreamInfoListener==null)
			Logger.logLevel((Object) ("We got some multi stream stream info ("+amtStreams.length+" basestreams), but no multiStreamInfoListener was registered on the StreamPlayer."), 15, "stmpl");
		else {
			Logger.logLevel((Object) ("Calling multiStreamInfo listener with new info ("+amtStreams.length+" basestreams)."), 15, "stmpl");
			this.multiStreamInfoListener.gotMultiStreamInfo(amtStreams, streamLevels);
		}
	}

	public void gotStreamInfo(String name, String bitrate) {
		if (this.streamInfoListener==null)
			Logger.logLevel((Object) "We got some new current stream source info, but no streamInfoListener was registered on the StreamPlayer.", 15, "stmpl");
		else
			this.streamInfoListener.gotStreamInfo(name, bitrate);
	}

	public void gotUrl(String url, long delay, boolean connectionReady) {
		Logger.logLevel((Object) ("StreamPlayer "+this.streamName+" got new live url: "+url), 15, "stmpl");
		if (this.streamPlayerListener==null)
			Logger.logLevel((Object) "Should have called the streamplayer listener with a new url, but no listener was registered. ", 10, "stmpl");
		else
			this.streamPlayerListener.gotUrl(url, delay, connectionReady);
		// Runs whether or not a listener received the url.
		player2.forceStatus((byte) 4);
	}
	
	public void gotStreamConfiguration(String xml) {
		if (this.streamConfigurationListener==null)
			Logger.logLevel((Object) "Should have called the streamplayer streamConfigurationListener, but no listener was registered. ", 15, "stmpl");
		else {
			Logger.logLevel((Object) "Calling streamConfigurationListener. ", 15, "stmpl");
			this.streamConfigurationListener.gotStreamConfiguration(xml);
		}
	}
	
	public void resolvedNoSeek(boolean initialized, String reason) {
		if (this.streamPlayerListener==null)
			Logger.logLevel((Object) "Should have called a streamplayer listener resolvedNoSeek method, but no listener was registered. ", 10, "stmpl");
		else
			this.streamPlayerListener.resolvedNoSeek(initialized, reason);
	}
	
	public void resolvedOsaSeek(boolean initialized, long exactoffset,String reason) {
		if (this.streamPlayerListener==null)
			Logger.logLevel((Object) "Should have called a streamplayer listener resolvedOsaSeek method, but no listener was registered. ", 10, "stmpl");
		else
			this.streamPlayerListener.resolvedOsaSeek(initialized, exactoffset,reason);
	}
	
	public void resolvedNativeSeek(boolean initialized, String reason) {
		if (this.streamPlayerListener==null)
			Logger.logLevel((Object) "Should have called a streamplayer listener resolvedNativeSeek method, but no listener was registered. ", 10, "stmpl");
		else
			this.streamPlayerListener.resolvedNativeSeek(initialized, reason);
	}

	public void gotUMetaData(String username, byte[] data) {
		if (this.metaDataListener!=null)
			this.metaDataListener.gotUMetaData(username, data);
	}

	/**
	 * Ignores -1 and repeated values. Example: with streamDuration at -1, 5000 is stored and sent,
	 * a second 5000 does nothing, and 6000 is stored and sent.
	 */
	public void gotNewOnDemandStreamDuration(long duration) {
		if (duration!=-1) {
			Logger.logLevel((Object) ("StreamPlayer "+this.streamName+" got duration : "+duration), 15, "stmpl");
			if (this.streamDuration!=duration) {
				this.streamDuration=duration;
				if (this.streamPlayerListener==null)
					Logger.logLevel((Object) "Should update file duration, but we had no listener registered. ", 10, "stmpl");
				else
					this.streamPlayerListener.gotNewOnDemandStreamDuration(this.streamDuration);
			}
		}
	}

	@Override
	protected void onConnected(Channel2 u) {
		PlayerTypeInfo[] infos=this.system.getPlayers(); 
		if (infos==null) {
			this.notifyProblem(ProblemFactory.withCode(2412, "At least one media-player must be added before initializing a StreamPlayer"));
		} else {
			this.pullSession = new PullSession2(this.component, u, this, this.streamName, this.system.getSessionName(),infos , super.fullId, this.initParams, this.pullParams);
			this.pullSession.listenWithoutPlay=this.infoOnly;
			this.pullSession.sendTime = this.timeInfoListener!=null;
			if (this.streamingAuthenticator!=null)
				this.pullSession.playerListener=this.authenticatorListener;
			this.pullSession.umetaEnabled = this.metaDataListener == null ? false : true;
			this.pullSession.onNoPlay = new SessionStartTask(this);
			this.attachPullSession(this.pullSession);
			
			// If the earlier play session is still running, this returns before the new pull
			// session is started. If it ended without a userstop item, including with no problem
			// at all, a copy built from it replaces it so that it plays again.
			if (playSession!=null && playSession.hasStarted()) {
				Logger.logLevel((Object) "When making new pull session we have old play session that have already been started. ", 15, "stmpl");
				if (!playSession.isShutdown()) {
					Logger.logLevel((Object) "The old play session is still running.", 5, "stmpl");
					return;
				}
				Problem2 problem=Problem2.fromRequestStrict(playSession);
				Logger.logLevel((Object) ("The old play session is shut down with problem: "+problem), 15, "stmpl");
				if (problem==null || !problem.hasItem("userstop")) {
					this.playSession=new PlaySession(this.playSession);
				}
			}
			
			// The remaining play session, whether new or copied, is handed over before the pull
			// session starts.
			if (playSession!=null) {
				Logger.logLevel((Object) "We have a play session that should be played.", 15, "stmpl");
				this.pullSession.startPlaySession(playSession);
			}
			
			this.pullSession.start();
		}
	}

	static PlaySession getPlaySession(PullStreamSession session) {
		return session.playSession;
	}

	public boolean handleXml(String path, XmlElement res) {
		boolean status = true;
		if (path.equals("playbyosa")) {
			// Absent par or stream attributes become empty strings; any path other than playbyosa
			// returns false.
			Problem2 problem=ProblemFactory.playByOsa(new String[]{res.getAttributeOrDefault("par", ""),res.getAttributeOrDefault("stream", "")});
			Logger.logLevel((Object) (this+" constructed problem: "+problem.toString()), 15, "stmpl");
			this.notifyProblem(problem);
		} else
			status = false;
		
		return status;
	}

	/**
	 * Without a play session the request is only logged, not kept for later.
	 */
	protected void requestTimeInfo(TimeInfoListener listener2) {
		if (this.playSession!=null)
			this.playSession.requestTimeInfo(true, listener2);
		else
			Logger.logLevel((Object) "Could not request time info since we have no play session.", 15, "stmpl");
	}

	/**
	 * Ignored after shutdown, and a null authInfo is sent as an empty string. Without a pull
	 * session the values are dropped after a log line and are not applied to a later one.
	 */
	protected void setAuthorization(String authInfo, String authHash) {
		if (!this.isShutdown()) {
			if (authHash==null) {
				Logger.logLevel((Object) "Could not set authorization, since the provided authHash was null!. ", 5, "stmpl");
				this.notifyProblem(ProblemFactory.withCode(2413, "authHash argument to StreamPlayer.setAuthorization(authInfo,authHash) was null."));
			} else {
				if (this.pullSession != null) {
					if (authInfo==null) {
						this.pullSession.setAuthInfo("", authHash);
					} else {
						this.pullSession.setAuthInfo(authInfo, authHash);
					}
				} else
					Logger.logLevel((Object) "Could not set authorization, since we had no pull session!. ", 5, "stmpl");
			}
		}
	}
	
	/**
	 * The maps are read only when a pull or play session is created, so additions affect only
	 * sessions created afterwards.
	 */
	protected void putInitParam(String name, String value) {
		this.initParams.put(name, value);
	}

	protected void putPullParam(String name, String value) {
		this.pullParams.put(name, value);
	}
	
	protected void putPlayParam(String name, String value) {
		this.playParams.put(name, value);
	}

	protected PullStreamSession(OctoSystem system, String streamName, StreamPlayer player) {
		super("pull", system,player);
		this.streamName = streamName;
		this.player2= player;
	}

	public void gotTimeInfo(TimeInfo timeInfo) {
		if (this.timeInfoListener!=null)
			this.timeInfoListener.gotTimeInfo(timeInfo);
	}

	/**
	 * Each call builds a new PlaySession from the current play params. The block captures this
	 * exact instance for PlaySessionCloser, so the completion still refers to it after the field
	 * is replaced. An existing pull session gets it at once; createSession runs after.
	 */
	protected void playAtPosition(byte type, long start) {
		this.playSession=new PlaySession(type, start, this.component);
		this.playSession.extraParams.putAll(this.playParams);
		this.playSession.startAction = new SessionStopTask(this);
		{
			PlaySession session=this.playSession;
			this.playSession.addCompletion(new PlaySessionCloser(this,session));
		}
		if (this.pullSession!=null)
			this.pullSession.startPlaySession(this.playSession);
		this.createSession();
	}

	protected void abortPlay() {
		Logger.logLevel((Object) "playAbort called", 15, "stmpl");
		if (!this.isShutdown()) {
			// Only a play session that is both started and still running gets the user stop, which
			// keeps onConnected from replaying it. Any other play session is simply dropped.
			if (playSession!=null && playSession.hasRunningStatus() && playSession.hasStarted()) {
				playSession.register(SyncStatus.of(ProblemFactory.userStop()));
			} else
				this.playSession=null;
		}
	}

	static StreamPlayer getStreamPlayer(PullStreamSession session) {
		return session.player2;
	}
}
