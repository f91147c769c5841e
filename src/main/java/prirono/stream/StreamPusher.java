package prirono.stream;

/**
 * The StreamPusher is a push object responsible for delivering push streams to the Prirono system.
 * 
 * @see PrironoSystem
 * @see StreamPlayer
 */
public final class StreamPusher extends StreamSuperClass{
  /** The underlying core/object of this open session. */
  private final PushSession core;

	/**
	 * Returns a string to represent this pusher, containing the session id and the push URL.
	 * @return the name of the pusher
	 */
	public String toString(){
		return description;
	}
	private final String description;
	
	/**
	 * 
	 * @param system the prirono system object
	 * @param requPushURL the push URL
	 * @param pushType the push type
	 * @param cfg optional configuration string
	 */
	protected StreamPusher(String requPushURL,String pushType,String cfg, PrironoSystem system) {
		// The session is created during construction, and its id is fixed into description right
		// after.
		core=new PushSession(system.core, requPushURL, pushType,cfg, this);
		description="STMPUSH-"+core.sessionIdValue+"-"+requPushURL;
		// A pusher has no initialize call: its session starts on the system's component at once.
		core.component.scheduleMT(prirono.util.TaskFactory.createStartTask(core));
	}	
	/**
	 * @see prirono.stream.StreamSuperClass#getCore()
	 */
	protected StreamSession getCore() {
		// Lets the superclass close and listener setters post to this push session's component.
		return core;
	}
}
