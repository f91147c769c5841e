/*
 * Public entry point that owns an OctoSystem core and turns each request (open, close, listeners,
 * player info) into a task scheduled on the core's component instead of acting at once. The public
 * constructors lead to one private constructor that builds the core, binds the logger if enableLog
 * ran first, and starts the component. Stream players and pushers are created against this system
 * and share its core.
 */
package prirono.stream;

import prirono.ConfigFactory;
import prirono.LogConfig;
import prirono.Logger;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.syncexec2.SyncTSComponent;

public class PrironoSystem {

	public static final String MEDIA_PLAYER_FLASH = "flashplayer";
	
	public static final String MEDIA_PLAYER_ANDROID_NATIVE = "androidmediaplayer";

	public static final String MEDIA_PLAYER_WINDOWS_MEDIA_PLAYER = "windowsmediaplayer";

	public static final String MEDIA_PLAYER_FLASH_ANDROID = "androidflashplayer";
	
	public static final String MEDIA_PLAYER_BUYDRM_ANDROID = "androidbuydrmplayer";	
	
	public static final String MEDIA_PLAYER_IOS_NATIVE = "iosmplayer";

	public static final String WINMEDIA_3IVX_HLS_ADAPTER_PLAYER = "winmedia3ivxhlsplayer";

	public static final String MEDIA_PLAYER_IOS_SHOUTCAST = "iosscplayer";

	/**
	 * Read directly by the task classes and by players and pushers, which reach the component and
	 * listener fields through it.
	 */
	protected final OctoSystem core;

	public final void addPlayerNameAndVersion(String name, String version, String userAgent){
		core.component.scheduleMT(new AddPlayerInfoTask(this, name, version, userAgent));
	}

	public StreamPlayer createStreamPlayer(String octolink){
		return new StreamPlayer(octolink, this);
	}
	/**
	 * Passes an empty dir, so the default component and a null proxy list apply through the
	 * three-argument constructor.
	 */
	public PrironoSystem(PrironoLauncher launcher, String deviceGroupId) {
		this(launcher, "", deviceGroupId);
	}
	
	public final StreamPusher createStreamPusher(String file, String type, String options){
		return new StreamPusher(file, type, options, this);
	}

	/**
	 * The Logger is bound to the component's system only if enableLog ran before this constructor.
	 * The flag is then cleared, so only the first system built after enableLog binds it. When
	 * starter is false, the core is not started on the component.
	 */
	private PrironoSystem(SyncTSComponent component, PrironoLauncher launcher, String dir, String deviceGroupId,String proxyList,boolean starter) {
		core=new OctoSystem(component, launcher, dir, deviceGroupId,proxyList);
		if(logPending){
			Logger.setSystem(component.getSystem());
			logPending=false;
		}
		if(starter){
			core.component.startComponent(core);
		}
	}


	/**
	 * Set by enableLog and cleared by the next constructor; being static, it is shared by all
	 * systems in the process.
	 */
	private static boolean logPending=false;

	/**
	 * Attaches the logger with server logging off; it is tied to a component only when a system is
	 * constructed after this call.
	 */
	public static void enableLog(boolean console,String path){
		LogConfig cfg=new LogConfig();
		cfg.setConsoleEnabled(console);
	    cfg.setLogPath(path);
	    cfg.setServerEnabled(false);
	    Logger.attach(cfg);
	    logPending=true;
	}    
	
	public final SyncTSComponent component(){
		return core.component;
	}
	
	public final void open(){
		core.component.scheduleMT(new OpenSystemTask(this));
	}
	
	public final void setProblemListener(ProblemListener pl){
		core.component.scheduleMT(new SetProblemListenerTask(this, pl));
	}

	public final void setProblemMessageLanguage(String language){
		core.component.scheduleMT(new SetProblemLanguageTask(this, language));
	}
	
	/**
	 * Returns a string containing the current version ID.
	 */
	public final String version() {
		return "130417A@v313";
	}

	public final void setStartupListener(ProgressListener progressListener) {
		core.component.scheduleMT(new SetStartupListenerTask(this, progressListener));
	}
	
	public PrironoSystem(PrironoLauncher launcher, String dir, String deviceGroupId) {		
		// Creates a fresh component from the default config, named "cpctrl" with 8 as its third
		// argument, passes no proxy list, and starts the core.
		this(SyncTSComponent.create(ConfigFactory.getDefault(),"cpctrl",8),launcher,dir,deviceGroupId,null,true);
	}
	/**
	 * The close work runs later on the component; onClose may be null, in which case no extra
	 * completion is added.
	 */
	public final void close(Runnable onClose){
		core.component.scheduleMT(new CloseSystemTask(this, onClose));
	}
}
