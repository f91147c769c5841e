/*
 * Fetches one time server's reading: the subclass reports client and server time bounds to
 * onTimeReceived, which records the spread per server in the owner's pending5 map, adds a sample
 * to the time source and ends the request. A recorded spread sets a tighter deadline in the
 * constructor, a failure marks the server unreachable in onFinished, and a scuttled request is
 * restarted but may still deliver.
 */
package prirono;

/**
 * This class gets the time from a particular timeserver.
 */
public abstract class TimeGetter2 
    extends prirono.syncexec2.SyncRequest 
{
    final TimeSyncComponent timeSync;
    final String serverKey;

    final void onTimeReceived(long clientMinTime, 
		long serverMinTime, long serverMaxTime, long clientMaxTime) {
	// Spread is the client window minus the server window: client 1000..1300 and server 5000..5100
	// give 300 - 100 = 200 ms.
	int spread = (int) (clientMaxTime - clientMinTime
			    + (serverMinTime - serverMaxTime));
	if (serverKey != null)
	    timeSync.pending5.put(serverKey,
		     new Integer(spread));
	// A result after scuttling is dropped with 40125 when the spread exceeds 1000 or the time
	// source is already ready; otherwise it is logged and used as normal.
	if (scuttled) 
	    if (spread > 1000
		|| TimeSyncComponent.getTimeSource(timeSync).isReady()) {
		Logger.log((Object) (
		    "Got time from " + serverKey
		    + " but request was scuttled. Measured spread = " + spread),
		    15, 
		    "TimeGetter");
		shutdownWithCode(40125);
		return;
	    }
	    else {
		Logger.log((Object) (this
			+ " succeedeed after it was scuttled :-)"),
			15,
			"TimeGetter");
	    }
	Logger.log((Object) (
	    "Got time from " + serverKey
	    + ": T(" + clientMinTime + ") <= " + TimeFormat.format(serverMinTime)
	    + "  --  " + TimeFormat.format(serverMaxTime) 
	    + " <= T(" + clientMaxTime + ")"),
	    20, 
	    "TimeGetter");
	TimeSyncComponent.getTimeSource(timeSync).addSample
	    (clientMinTime, serverMinTime, serverMaxTime, clientMaxTime);
	shutdownWithCode(40001);
    }

    final long estimatedNow()
    {
	return TimeSyncComponent.getTimeSource(timeSync).timeSource.now();
    }

    @Override
    protected final void onFinished()
    {
	if (isDone()
	    && timeSync.component != null)
	    timeSync.component.wake();
	// Code 40125, the scuttled rejection above, is excluded, so that outcome does not mark the
	// server unreachable.
	if (!isDone()
	    && !isAborted()
	    && statusCode != 40125
	    && serverKey != null) 
	{
	    Logger.log((Object) ("Failed to get time from " + serverKey + ": " + getStatusName()),
		    20,
		    "TimeGetter");
	    timeSync.pending5.put(serverKey, SpreadMarkers.unreachable());
	}
    }

    boolean scuttled;
    TimeGetter2(TimeSyncComponent owner, 
		 ConfigElement queryTime,
		 ConnectionOptions prober)
    {
	super(owner.component);
	timeSync = owner;
	serverKey = queryTime.getServerIdOrDefault();
	Integer observedSpread = (Integer) owner.pending5
	    .get(serverKey);
	if (observedSpread == null)
	    Logger.log((Object) ("Attempting unknown timeserver " + queryTime.describe()),
		(15),
		"TimeGetter");
	else
	{
	    // The deadline is one and a half times the last spread, capped at 750: 200 gives 300 and
	    // 600 gives 750; an unknown server keeps the inherited maxTime.
	    int t = observedSpread.intValue();
	    t = Math.min(t * 3 / 2, 750);
	    Logger.log((Object) ("Attempting timeserver " + queryTime.describe() + " with timeout " + t),
		(15),
		"TimeGetter");
	    maxTime = t + component.now();
	}
    }

    @Override
    protected final void onScuttled(prirono.syncexec2.RetryingOperation avoidable)
    {
	// The flag makes onTimeReceived judge a late reply, and a restart follows after 5000 ms.
	scuttled = true;
	TimeSyncComponent.addScuttled(timeSync, this);
	scheduleRestart(5000);
    }
}
