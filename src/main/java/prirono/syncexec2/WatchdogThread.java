package prirono.syncexec2;

import prirono.Logger;
import prirono.Monitor;
import prirono.OctoThread2;
import prirono.OffsetClock;
import prirono.SuperNodeIds;
import prirono.TimeSource3;
import prirono.collect.util.HashObjectSet;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;

/** Walks all watched components in rounds and goes to sleep once none of them has been active.
*
*  Unless configured otherwise by UseWatchdogThread, the following component types are not watched:
*
*  * GridServer
*  * Booster
*  * UnicastServer
*/
final public class WatchdogThread extends OctoThread2 {

	/**
	 * One watchdog is shared by every watched component; it is created and started lazily under
	 * creationLock by the first watch call that enables it.
	 */
	final private static Monitor creationLock = Monitor.create("WatchdogThread creation");
	private static WatchdogThread instance;
	final private Monitor lock2 = Monitor.create(this);

	/** All components that are watched */
	final private HashObjectSet components = new HashObjectSet();
	
	/** If we are sleeping */
	private boolean sleeping = false;
	
	/** The component that just released control */
	private SyncTSComponent pendingComponent;
	
	private final TimeSource3 clock = new OffsetClock();
	
	@Override
	public void execute(){
		
		long startTime; // The time we started a round
		long endTime; // The time we started walking the components
		Object[] components; // Snapshot of the watched components
		SyncTSComponent lastComponent = null; // The received pending component
		boolean isFirst; // If this is our first round or not
		int idleRounds = 0; // Number of rounds without an active component
		long lastTime; // The time of the last run
		// Each pass of this loop begins after start-up or a wake-up, with the timing measured
		// afresh from startTime.
		for(;;) {
			isFirst = false;
			startTime = clock.currentTimeMillis();

			// Short pause before the first walk after start-up or after being woken.
			sleepThreadLong(300); 

			round: for(;;) {

				Logger.logLevel("Watchdog thread walks its round"+(lastComponent != null ? " (" + lastComponent.name + " has been active)" : ""), 100, "watchdog");
				// 1. Copy our buffer
				synchronized (lock2) {
					components = this.components.keys();
				}

				// 2. Compute diff from startTime to now
				endTime = clock.currentTimeMillis();
				// Millis since startTime, narrowed to int; rounds last about 30 seconds, so the
				// cast does not overflow in normal operation.
				int diff = (int)(endTime - startTime);
				
				// 3. Walk all threads - calling their method
				for (int i = 0; i < components.length; i++) {
					SyncTSComponent component = (SyncTSComponent)components[i];
					if (component.checkWatchdog(diff, isFirst))
						pendingComponent = component;
				}
				// Only the first walk after a wake-up or a restarted round passes false to
				// checkWatchdog; later walks pass true.
				isFirst = true;
				
				// A half minute sequence
				lastTime = endTime;
				// Six 5-second sleeps make the roughly 30-second round. If one sleep overruns by
				// more than 6666 ms, the thread waits until 30 s after endTime (at least 300 ms)
				// and walks again. For example, with endTime 0 and timeNow 12000, it waits 18000
				// ms.
				for (int sequenceCheckCount = 0; sequenceCheckCount < 6; sequenceCheckCount++) {
					// 5 seconds for each try
					sleepThreadLong(5000);
					final long timeNow = clock.currentTimeMillis();
					// Check if this has been longer than 6666 millis
					if (timeNow - lastTime > 6666) {
						// Sleep until half a minute after the round began
						final long left = 30000+endTime-timeNow;
						if (left > 300)
							sleepThreadLong(left);
						else
							sleepThreadLong(300);
						
						isFirst = false;
						// Measuring the next diff from this walk keeps it from spanning the
						// stalled period.
						startTime = endTime; // Hack to get rid of the diff being more than 30 seconds
						
						// Do the round again
						continue round;
					}
						
					lastTime = timeNow;
				}

				// Now we sleep until someone has alerted us about an active thread 
				synchronized (lock2) {
					// Take and clear the pending component under the lock, so the next
					// notifyActivity can record a new one.
					lastComponent = pendingComponent;
					pendingComponent = null;
					
					// idleRounds is never negative, so a single round with no active component
					// puts the thread to sleep. It stays asleep until notifyActivity signals, then
					// the outer loop restarts the timing.
					if (lastComponent != null) 
						idleRounds = 0;
					else {
						// Shut down after x number of times
						if (++idleRounds >= 0) {
							Logger.logLevel("Watchdog thread is bored and goes to sleep", 100, "watchdog");
							sleeping = true;
							lock2.awaitForever();
							sleeping = false;
							break;
						}
					}
					
					// Restart all our counting
					startTime = endTime;
				}
			}
		}
	}

	static HashObjectSet getComponents(WatchdogThread watchdog) {
		return watchdog.components;
	}

	/**
	 * Returns null when UseWatchdogThread is false. Its default is true except for the grid
	 * server, booster and unicast server ids, which are compared by reference.
	 */
	public static WatchdogThread watch(SyncTSComponent componentToWatch) {
		XmlElement xe = componentToWatch.getSystem().getConfig();
		boolean useWatchDog = ConfigParser.readBoolOr(xe, "UseWatchdogThread", xe.name() != SuperNodeIds.gridServerId && xe.name() != SuperNodeIds.boosterId && xe.name() != SuperNodeIds.unicastServerId);
		if (useWatchDog){
			synchronized (creationLock) {
				if (instance == null) {
					instance = new WatchdogThread();
					instance.start();
				}
			}
			
			// The component is added outside creationLock, after the shared thread has already
			// been started.
			instance.addComponent(componentToWatch);
			return instance; 
		}
		return null; 
	}
	
	private void addComponent(SyncTSComponent watchedComponent) {
		
		// Do synchronized
		synchronized (lock2){
			// Add this to the components
			components.add(watchedComponent);
		}
		// The unregister task is queued on the watched component itself.
		watchedComponent.enqueueImmediate(new ComponentUnregisterTask(this, watchedComponent));
	}

	WatchdogThread(){
		super("watchdog");
	}


	/** The call back method the watched threads will call
	 * 
	 * @param activeComponent the component that has been active
	 */
	boolean notifyActivity(SyncTSComponent activeComponent) {

		// The pendingComponent is never to be overwritten
		if (pendingComponent != null)
			return false;

		// Only the first activity per round is recorded; later callers get false. The early check
		// reads pendingComponent without the lock. The sleeping thread is signalled only when it
		// is waiting.
		synchronized (lock2) {
			// The component that woke up the watchthread
			pendingComponent = activeComponent;
			
			if (sleeping){
				Logger.logLevel("Watchdog thread awakened by "+activeComponent, 100, "watchdog");
				lock2.signal();
			}
		}

		return true;
	}

	static Monitor getLock(WatchdogThread watchdog) {
		return watchdog.lock2;
	}
}
