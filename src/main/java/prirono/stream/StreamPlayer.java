package prirono.stream;

import prirono.Logger;
import prirono.osa2.listeners.MultiStreamInfoListener;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.StreamConfigurationListener;
import prirono.osa2.listeners.StreamInfoListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.StreamingAuthenticator;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.osa2.listeners.UMetaDataListener;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;

/**
 * The StreamPlayer is a pull object for an octolink. Use it to open the player for an octolink, retrieve status info
 * etc. Its requests are posted to the component of the session core and run there.
 * 
 * @see PrironoSystem
 * @see StreamPusher
 */
public final class StreamPlayer extends StreamSuperClass{
  /** The player is playing. */
  public final static byte STATUS_PLAYING = 4;
  /**
   * Value describing that play is starting, but that playback is not yet possible.
   */
  public final static byte STATUS_PLAY_INITIALIZING = 3;
  
  /** The underlying core/object of this open session. */
  private final PullStreamSession core;

  /**
   * Initializes this player.
   */
  public void initialize(boolean requestTimeInfoOnNewServerFrame) {
    // Runs asynchronously on the component, like every other request on this class.
    getCore().component.scheduleMT(new InitializeTask(this, requestTimeInfoOnNewServerFrame));
  }
  
	/**
	 * Returns a string to represent this player, containing the session id and the octolink.
	 * @return the name of the player
	 */
	public String toString(){
		return description;
	}
	
	/**
	 * Returns 0 unless the problem carries "tooold" with at least five arguments. Arguments 1, 2
	 * and 3 are read as min, max and live, and the result is max - live - min. For example, min
	 * 1000, max 30000 and live 25000 give 4000. A parse failure is logged and also yields 0.
	 */
	public static long getMaxLiveLatencyFromToooldProblem(Problem problem){
		long result = 0;
		Logger.logEvent("getMaxLiveLatencyFromToooldProblem called for problem: " + problem, 15, "stmplw");
		// Five arguments are required even though only indexes 1 to 3 are read.
		if(problem.hasProblemId("tooold") && problem.numArguments("tooold") >= 5){
			try{
				long min = ConfigParser.parseLong(problem.getArgument("tooold", 1));
				long max = ConfigParser.parseLong(problem.getArgument("tooold", 2));
				long live = ConfigParser.parseLong(problem.getArgument("tooold", 3));
				result = max - live - min;
			}catch(ChainedException e){
				Logger.logEvent("getMaxLiveLatencyFromToooldProblem called, but there was error parsing tooold problem arguments", 5, "stmplw");
			}
		}else{
			Logger.logEvent("getMaxLiveLatencyFromToooldProblem called for non-tooold problem", 15, "stmplw");
		}
		return result;
	}
	private final String description;
	
	/**
	 * @param streamName the octolink to use for connection purposes
	 * @param system the prirono system object that the new StreamPlayer will be hooked into
	 */
	protected StreamPlayer(String streamName, PrironoSystem system) {
		core=new PullStreamSession(system.core, streamName, this);
		// Built once from the session id, so toString never changes after construction.
		description="STMP-"+core.sessionIdValue+"-"+streamName;	
	}	

	/**
	 * Sets a play attribute.
	 * 
	 * @param name the attribute name.
	 * @param value the raw value argument.
	 */
	public void setPlayAttribute(String name, String value) {
		core.component.scheduleMT(new SetPlayAttributeTask(this, name, value));
	}

	/**
	 * @see prirono.stream.StreamSuperClass#getCore()
	 */
	protected StreamSession getCore() {
		return core;
	}

	/**
	 * <p>Sets the listener that receives time info with each new frame.<p>
	 * 
	 * @param listener the time info listener
	 */
	public void requestTimeInfoOnNewFrame(TimeInfoListener listener) {
		core.component.scheduleMT(new SetTimeInfoListenerTask(this, listener));
	}
		
	/**
	 * The value is passed to the task as given, with no range check here.
	 */
	public void requestPlayOndemandPermilPosition(int pm){
		core.component.scheduleMT(new PlayOnDemandPermilTask(this, pm));
	}
	
	/**
	 * Sets the authenticator used for this stream.
	 * @param authenticator the streaming authenticator
	 */
	public void setStreamingAuthenticator(StreamingAuthenticator authenticator) {
		core.component.scheduleMT(new SetAuthenticatorTask(this, authenticator));
	}

	/**
	 * Posted like the other play requests; their relative order is the call order.
	 */
	public void requestPlayLiveWithLatency(long latency) {
		core.component.scheduleMT(new PlayLatencyTask(this, latency));
	}
	
	public void setUMetaDataListener(UMetaDataListener listener) {
		core.component.scheduleMT(new SetUMetaDataListenerTask(this, listener));
	}

	public void requestPlayOndemandTimePosition(long timeMillis) {
		core.component.scheduleMT(new SeekTimeTask(this, timeMillis));
	}
	
	public void setStreamInfoListener(StreamInfoListener listener) {
		core.component.scheduleMT(new SetStreamInfoListenerTask(this, listener));
	}

	public void setMultiStreamInfoListener(MultiStreamInfoListener listener) {
		core.component.scheduleMT(new SetMultiStreamInfoListenerTask(this, listener));
	}
	
	/**
	 * <p>Requests live playback from the given time position.</p> 
	 */
	public void requestPlayLiveTimePosition(long timeMillis) {
		core.component.scheduleMT(new PlayLiveTimeTask(this, timeMillis));
	}	

	public void requestTimeInfo(TimeInfoListener listener) {
		core.component.scheduleMT(new TimeInfoRequestTask(this, listener));
	}

	public void requestPlayOndemandMediaTimePosition(long timeMillis) {
		core.component.scheduleMT(new PlayOnDemandMediaTimeTask(this, timeMillis));
	}

	/**
	 * The octolink specified for this object.
	 * @return the octolink
	 */
	public String getOctolink(){
		return core.streamName;
	}
	
	public void requestPlay() {
		core.component.scheduleMT(new PlayRequestTask(this));
	}

	public void setStreamConfigurationListener(StreamConfigurationListener listener) {
		core.component.scheduleMT(new SetStreamConfigurationListenerTask(this, listener));
	}
	
	public void setAuthorization(String authID, String resourceID){
		core.component.scheduleMT(new SetAuthorizationTask(this, authID, resourceID));
	}
	
	/**
	 * Sets octolink related options.
	 */
	public void setOctolinkOption(String name, String value){
		core.component.scheduleMT(new SetOctolinkOptionTask(this, name, value));
	}
	
	/**
	 * Sets open attributes
	 */
	public void setOpenAttribute(String name, String value){
		core.component.scheduleMT(new SetOpenAttributeTask(this, name, value));
	}

	/**
	 * Returns the session core of the given player.
	 * @param streamPlayer The player to extract the core from.
	 */
	static PullStreamSession coreOf(StreamPlayer streamPlayer){
		// Gives package tasks access to the private session, which they use only while running on
		// the component.
		return streamPlayer.core;
	}

	/**
	 * Replaces any earlier listener once the task runs. Passing null stores null.
	 */
	public void setListener(StreamPlayerListener narrow) {
		this.core.component.scheduleMT(new SetPlayerListenerTask(this, narrow));
	}

	/**
	 * @see prirono.stream.StreamSuperClass#getStatus()
	 */
	public byte getStatus() {
		// Overridden only to carry the documentation; the value comes from the synchronized
		// superclass read.
		return super.getStatus();
	}

	public void setProblemListener(ProblemListener pl){
		// Widens the protected superclass method to public for players.
		super.setProblemListener(pl);
	}

	public void requestPlayAbort() {
		// Queued behind any pending play request, so an abort never overtakes it.
		core.component.scheduleMT(new PlayAbortTask(this));
	}
}
