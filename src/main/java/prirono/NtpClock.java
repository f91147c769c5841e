/*
 * Maps a local tick source to octotime with a linear predictor: baseOctoTime plus the elapsed
 * local time since baseTime, plus a skew term in units of 2^-32. addSample stores request and
 * response timestamp pairs and calls recompute, which builds an NtpOffsetFilter from this clock
 * and passes the fit to applyFit. applyFit installs the new anchor and skew and starts a transient
 * so that returned times stay continuous. currentTime goes through octoTimeAt under the same lock,
 * reading the OS clock while it is trusted and checking it for jumps. A jump calls panic, which
 * falls back to the predictor and distrusts the OS clock for an hour.
 */
package prirono;

import prirono.syncexec2.SyncListener;
import prirono.syncexec2.SyncNotifier;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ByteOrderUtil;
import prirono.util.IsoDateWriter;
import prirono.util.CharArray;

/**
 * Translation between local time (via a TimeSource3) and Prirono time.
 * Octotime is predicted from NTP-like samples; while OS time is found to be
 * good it is used directly, and jumps in it are detected.
 */

public final class NtpClock extends LoggableBase
{
    private int transientAdjust; // adjustment that keeps estimates continuous
    private boolean reevaluating; // being re-evaluated
    OctoTimeSettings stats;
    private long bridgeValue;
    private double bridgeSlope;
    private boolean osTimeGood;
    private SyncNotifier notifier;
    private long lastLocalTime; // local time at the last OS time check...
    private long lastOsTime; // ...and the OS time read then
    private long lastQueryTime; // local time of the last octotime query...
    long baseTime; // local time at which the predictor is anchored
    private int slope; // predictor skew, scaled by 2^32
    private int transientLength; // length of the transient
    /**
     * State codes as used here: start moves 10003 to 10005, applyFit and octoTimeAt set 10000, and
     * isReady tests for 10000.
     */
    private int state = 10003;
    private final SyncNotifier syncNotifier = new SyncNotifier();
    private final Monitor lock = Monitor.createNamed(this, "predictor");
    long osDistrustUntil = 0L; // OS time is only trusted from here on
    private long lastQueryResult = 0L; // ...and the octotime returned
    private long lastSampleTime = 0L;
    long recheckTime = 0L; // predictor needs re-evaluation at this time
    private long baseOctoTime = 0L; // octotime at baseTime
    private int halfWindow = 0;
    private double halfSlopeSpread = 0.0;
    private long transientEnd = 0L; // end of the transient
    private long initialOffset = 0L;
    private final SampleBuffer requestSamples = new SampleBuffer();
    private final SampleBuffer responseSamples = new SampleBuffer();
    private final SyncTSComponent component;
    final TimeSource3 timeSource;
    private final TimeSyncComponent syncClient;

    public NtpClock(SyncTSComponent parentContext)
    {
        this.component = parentContext;
        timeSource = parentContext.timeSource();
        syncClient = new TimeSyncComponent(this, this.component);
        syncClient.listeners.add(syncNotifier);
    }

    /*
     * Walks the two hulls towards each other until the line through their
     * current points separates both; stores its slope and its value at "at".
     */
    private final boolean findBridge(SortedQueue first, SortedQueue second,
            long at)
    {
        boolean increasing;
        // lastIndex > 0 means at least two points, enough to tell whether the hull runs with
        // increasing first values. When both hulls have fewer points, there is no bridge.
        if (first.lastIndex > 0)
        {
            increasing = first.tail.first > first.head.first;
        }
        else
        {
            if (second.lastIndex <= 0)
                return false;
            increasing = second.tail.first > second.head.first;
        }
        // The first walk starts at first.tail, at index first.lastIndex; the second starts at
        // second.head, at index 0.
        int firstIndex = first.lastIndex;
        int secondIndex = 0;
        LongPair firstPoint = first.tail;
        LongPair secondPoint = second.head;
        boolean found;
        while (true)
        {
            // firstIndex only moves down and secondIndex only moves up. An unchanged difference
            // after both walks therefore means neither end moved, and the line is final.
            int before = secondIndex - firstIndex;
            int i = firstIndex - 1;
            // Points of the first hull lying above the current line move the first end back;
            // points of the second hull lying below it move the second end forward.
            while (i >= 0)
            {
                LongPair point = first.elements[i];
                long value = interpolate(firstPoint, point.first, secondPoint);
                if (point.second <= value)
                    break;
                firstIndex = i;
                i--;
                firstPoint = point;
            }
            int j = secondIndex + 1;
            while (j <= second.lastIndex)
            {
                LongPair point = second.elements[j];
                long value = interpolate(firstPoint, point.first, secondPoint);
                if (point.second >= value)
                    break;
                secondIndex = j;
                j++;
                secondPoint = point;
            }
            if (before == secondIndex - firstIndex)
            {
                // A final line whose ends do not follow the hulls' direction is rejected instead
                // of stored.
                if (increasing && firstPoint.first <= secondPoint.first)
                {
                    found = false;
                    break;
                }
                if (!increasing && firstPoint.first >= secondPoint.first)
                {
                    found = false;
                    break;
                }
                // Otherwise the slope and the line's value at "at" are stored for the static
                // getters.
                bridgeSlope = slopeBetween(firstPoint, secondPoint);
                bridgeValue = interpolate(firstPoint, at, secondPoint);
                found = true;
                break;
            }
        }
        return found;
    }

    private void logAt(long at, String msg)
    {
        Logger.log((Object) ("(" + at + ") " + msg), 4196,
                "NTPoid");
    }

    private final ClockJumpException panic(long os)
    {
        // Falls back to a flat predictor anchored at the last checked pair: octotime equals the
        // last OS time read, with zero skew and an immediate recheck.
        osTimeGood = false;
        baseOctoTime = lastOsTime;
        baseTime = lastLocalTime;
        slope = 0;
        recheckTime = 0L;
        logPredictor("panicky pseudopredictor");
        // OS time stays distrusted until at least an hour (3600000 ms) after the given time; a
        // later existing limit is kept.
        long must = 3600000L + os;
        if (osDistrustUntil < must)
            osDistrustUntil = must;
        return new ClockJumpException();
    }

    @Override
    public void start()
    {
        synchronized (lock)
        {
            if (state != 10003)
                return;
            Logger.log((Object) ("Starting time getter " + this), 15,
                    "NTPoid");
            state = 10005;
            if (notifier != null)
                component.scheduleMT(notifier);
        }
        syncClient.start();
    }

    private final long checkedOsTime(long os) throws ClockJumpException
    {
        // Local elapsed time since the last check, never negative, is compared with OS elapsed
        // time.
        long os0 = Math.max(os - lastLocalTime, 0L);
        long cur = SystemClock4.currentMillis();
        if (cur < lastOsTime)
        {
            logAt(os, "OS time went backwards from "
                    + lastOsTime + " to " + cur);
            throw panic(os);
        }
        long os1 = cur - lastOsTime;
        // Allowed drift is 100 ms plus 0.1% of local elapsed time. With 60000 ms local, 60150 ms
        // of OS time passes ((150-100)*1000 = 50000 is not above 60000), but 60200 ms fails
        // (100000 > 60000).
        if ((Math.abs(os0 - os1) - 100L) * 1000L > os0)
        {
            logAt(os, "OS time went bad - it jumped "
                    + "from " + lastOsTime + " to " + cur
                    + " since " + lastLocalTime + " i.e. "
                    + os1 + " ms during " + os0
                    + " local ms");
            throw panic(os);
        }
        // Only a passing check moves the reference pair forward.
        lastLocalTime = os;
        lastOsTime = cur;
        return cur;
    }

    void applyFit(NtpOffsetFilter fit, boolean osGood)
    {
        long os = SystemClock4.currentMillis();

        synchronized (lock)
        {
            logPredictor("old predictor");
            logAt(lastQueryTime, "last octotime query returned "
                    + lastQueryResult);
            reevaluating = true; // being re-evaluated
            baseTime = fit.deadline;
            baseOctoTime = fit.midpoint;
            slope = fit.scaledDrift;
            // Half the fit's bound width, rounded down: bounds 0 and 9 give (9-0+1)/2 = 5.
            halfWindow = (int) (fit.highBound
                    - fit.lowBound + 1L) / 2;
            halfSlopeSpread = (fit.maxRate - fit.minRate) / 2.0;
            osTimeGood = osGood;
            long delay;
            if (osTimeGood)
            {
                long m2 = timeSource.now();
                // The OS clock is kept only when it lies within halfWindow of the new prediction.
                // delay is then the OS-based value at the last query time; otherwise it is the new
                // predictor's value there.
                long computed = predict(m2);
                if (Math.abs((int) (os - computed)) < halfWindow)
                {
                    lastLocalTime = m2;
                    lastOsTime = os;
                    delay = shift(lastQueryTime, m2, os);
                }
                else
                {
                    Logger.log((Object) ("OS time seems to be bad after all, "
                            + "at " + new IsoDateWriter(os)
                            + " but predicted as "
                            + new IsoDateWriter(computed)), 15,
                            "NTPoid");
                    osTimeGood = false;
                    // Distrust runs an hour past the current local time.
                    osDistrustUntil = 3600000L + m2;
                    delay = predict(lastQueryTime);
                }
            }
            else
                delay = predict(lastQueryTime);

            // delay is the new estimate for the last query time; startTransient compares it with
            // what was returned then.
            startTransient(fit, delay);
            logPredictor("new predictor");
            // enable prediction
            reevaluating = false;
        }
        state = 10000;
        notifier = null;

        if (stats == null)
        {
            Logger.log((Object) (this + ": "
                    + "Synchronized to "
                    + new IsoDateWriter(baseOctoTime)), 15, "NTPoid");
            stats = new OctoTimeSettings(component);
            stats.syncCount.getAndSet(1L);
        }
        else
            stats.syncCount.addAndGet(1L);
        stats.osTimeGood.getAndSet(osGood ? 1 : 0);
        stats.halfWindow.getAndSet(halfWindow);
        // slope is scaled by 2^32, so dividing by 4294 gives roughly parts per million: 4294967
        // becomes 1000.
        stats.slope.getAndSet(fit.scaledDrift / 4294L);
        stats.quality.getAndSet(fit.note);
        stats.transientAdjust.getAndSet(transientAdjust);
        stats.fitSpan.getAndSet(fit.deadline - fit.cutoffTime);
        stats.octoTime.getAndSet(baseOctoTime);
        stats.osTime.getAndSet(os);
    }

    private long octoTimeAt(long os)
    {
        if (state != 10000)
        {
            if (baseOctoTime == 0L)
            {
                // With no sync yet, a starting value is derived from the wall clock, folded into a
                // fixed range by the modulo and offset, and anchored at the given time with zero
                // skew.
                baseOctoTime = System.currentTimeMillis() % 631152000000L;
                if (baseOctoTime < 315532800000L)
                    baseOctoTime += 631152000000L;
                baseTime = os;
                slope = 0;
            }
            if (state == 10003)
                Logger.log((Object) "Octotime is needed before time client is started", 4101,
                        "NTPoid");
            else if (notifier != null)
            {
                Logger.log((Object) ("Octotime is needed before we have sync."
                        + "Invent nonsense time scale starting at "
                        + ByteOrderUtil.formatTime(baseOctoTime)), 4234, "NTPoid");
                // After start, a query before the first sync commits to that invented scale by
                // marking the clock ready.
                state = 10000;
                notifier = null;
            }
            else
                Logger.warn("Octotime is needed before we have sync.",
                        4101, "NTPoid");
        }
        else if (reevaluating)
        {
            // During re-evaluation, the last answer is extended at unit rate instead of using the
            // predictor.
            return lastQueryResult + (os - lastQueryTime);
        }
        long h;
        if (osTimeGood)
            try
            {
                h = checkedOsTime(os);
            }
            catch (ClockJumpException reboot)
            {
                h = predict(os);
            }
        else
            h = predict(os);

        // during a transient, part of the adjustment is still applied
        if (h < transientEnd)
            h += (long) transientAdjust * (int) (transientEnd - h) / transientLength;
        // The answer and its local time are kept for the continuity check in startTransient and
        // for the re-evaluation path above.
        lastQueryTime = os;
        lastQueryResult = h;
        return h;
    }

    @Override
    public boolean isEnabled()
    {
        // Enabled means started with a notifier pending, or already ready.
        return notifier != null && state != 10003
                || state == 10000;
    }

    /*
     * Keep the estimates continuous by spreading the jump between the last
     * returned octotime and the new prediction over a transient.
     */
    private void startTransient(NtpOffsetFilter middle, long delay)
    {
        // A transient is set up only when an earlier answer exists and was given no more than 8
        // hours (28800000 ms) before the fit's deadline; otherwise none runs.
        if (lastQueryResult != 0L && lastQueryTime >= middle.deadline - 28800000L)
        {
            if (lastSampleTime < lastQueryTime)
                lastSampleTime = lastQueryTime;
            double old;
            // If the previous transient has not ended, its rate (adjustment per unit of length)
            // becomes the starting rate.
            if (transientEnd >= delay && transientLength > 0)
                old = (double) transientAdjust / transientLength;
            else
                old = 0.0;
            transientAdjust = (int) (lastQueryResult - delay);
            logAt(lastQueryTime, "estimate changes from " + lastQueryResult + " to "
                    + delay);
            // The difference is narrowed to int. If narrowing changed it, the jump is too large to
            // smooth, so OS time is dropped and no transient runs.
            if (transientAdjust + delay != lastQueryResult)
            {
                osTimeGood = false;
                transientEnd = 0L;
                Logger.log((Object) ("Time jumped excessively: from "
                        + new IsoDateWriter(lastQueryResult) + " to "
                        + new IsoDateWriter(delay)), 12,
                        "NTPoid");
            }
            else if (transientAdjust == 0)
            {
                transientEnd = 0L;
            }
            else
            {
                double frac = transientAdjust / 100000.0;
                // Unless the old rate is larger with the same sign, the rate becomes the
                // adjustment over 100000, with a magnitude of at least 0.02. Positive rates are
                // capped at 0.9.
                if (!(old / frac > 1.0))
                {
                    if (Math.abs(frac) < 0.02)
                    {
                        if (frac < 0.0)
                            old = -0.02;
                        else
                            old = 0.02;
                    }
                    else
                        old = frac;
                }
                double half = old > 0.9 ? 0.9 : old;
                transientLength = (int) (transientAdjust / half) + 1;
                Assert.check(transientLength > 0);
                // Example: a 500 ms adjustment gives frac 0.005, which is raised to 0.02, so the
                // length is 500/0.02+1 = 25001 and the transient ends 25001 after delay.
                // octoTimeAt then adds 500 at delay, 250 halfway and nothing at the end.
                transientEnd = transientLength + delay;
            }
        }
        else
            transientEnd = 0L;
    }

    private void logPredictor(String msg)
    {
        logAt(baseTime, msg + ": " + baseOctoTime + "; slope "
                + slope + "; transient " + transientAdjust + "/" + transientLength
                + "  ends " + transientEnd + "; OStime=" + osTimeGood);
    }

    /**
     * Store a sample: local send time, server receive time, server send time
     * and local receive time.
     */
    void addSample(long sent, long serverReceived, long serverSent, long received)
    {
        long now = timeSource.now();
        long os = SystemClock4.currentMillis();
        if (serverReceived != 0L)
        {
            // shift maps the local send time to OS time. If that is later than the server's
            // receive time, the OS clock is ahead of the server, so distrust is extended.
            if (shift(sent, now, os) > serverReceived)
                extendOsDistrust(sent);

            synchronized (lock)
            {
                requestSamples.add(new LongPair(sent, serverReceived));
            }

            long recv = (serverReceived + serverSent) / 2L;
            long send = (sent + received) / 2L;
            // The first sample's midpoint offset becomes the reference for the drift statistic.
            if (initialOffset == 0L)
            {
                initialOffset = recv - send;
            }
            if (stats != null)
            {
                // The round trip excludes server processing: sent 1000, server 5010 and 5020,
                // received 1040 give 4010 + (1040 - 5020) = 30.
                stats.roundTrip.getAndSet(serverReceived - sent + received - serverSent);
                stats.offsetDrift.getAndSet(send + initialOffset - recv);
                stats.osOffset.getAndSet(os - recv);
            }
        }
        // A response whose OS receive time precedes the server's send time shows the OS clock
        // behind, which also extends distrust.
        if (shift(received, now, os) < serverSent)
            extendOsDistrust(received);
        synchronized (lock)
        {
            responseSamples.add(new LongPair(received, serverSent));
        }
        // The error bound widens with time since the anchor by half the slope spread.
        if (stats != null)
            stats.errorBound.getAndSet((long) halfWindow + (long) (halfSlopeSpread * (received - baseTime)));
        recompute();
    }

    private final void recompute()
    {
        NtpOffsetFilter abs;
        try
        {
            // The filter is built from this clock; when it throws, no recheck is scheduled and the
            // predictor is left as it was.
            abs = new NtpOffsetFilter(this);
        }
        catch (OctoException incomplete)
        {
            recheckTime = 0L;
            return;
        }

        // OS time is wanted only if its distrust period ends by the fit's deadline.
        boolean wanted = osDistrustUntil <= abs.deadline;
        if (wanted)
            Logger.log((Object) "OS time is good :-)", 100, "NTPoid");
        abs.updateEstimates();
        // After an earlier sample has been taken, the filter is adjusted using the current
        // predictor's value at its deadline.
        if (lastSampleTime != 0L)
            abs.adjust(predict(abs.deadline));
        lastSampleTime = Math.max(responseSamples.lastTime(), requestSamples.lastTime());
        recheckTime = abs.computeDelay(wanted);
        applyFit(abs, wanted);
    }

    /**
     * Milliseconds until the predictor needs re-evaluation, at most 100000
     * while OS time is trusted.
     */
    final int timeUntilRecheck()
    {
        int age = 0;
        synchronized (lock)
        {
            long os = timeSource.now();
            if (osTimeGood)
            {
                // A detected OS jump returns 0, asking for an immediate recheck.
                try
                {
                    checkedOsTime(os);
                }
                catch (ClockJumpException negative)
                {
                    return age;
                }
            }
            if (os < recheckTime)
            {
                // While OS time is trusted the wait is capped at 100000 ms; a recheck time already
                // passed gives 0.
                if (osTimeGood && recheckTime > 100000L + os)
                    age = 100000;
                else
                    age = (int) (recheckTime - os);
            }
            return age;
        }
    }

    private final void extendOsDistrust(long pessimistic)
    {
        // Distrust lasts 4200000 ms (70 minutes) past the given time and is never shortened.
        long good = 4200000L + pessimistic;
        if (osDistrustUntil < good)
            osDistrustUntil = good;
    }

    private final long predict(long os)
    {
        long tD = os - baseTime;
        // slope is an int widened to long in the product, then shifted down by 32. For example,
        // slope 4294967 with tD 1000000 adds 999, giving baseOctoTime + 1000999.
        return tD + (slope * tD >> 32) + baseOctoTime;
    }

    /**
     * These static accessors expose private helpers and state to other classes of the package.
     */
    static long interpolateSample(LongPair first, long at, LongPair last)
    {
        return interpolate(first, at, last);
    }

    static boolean computeBoundsFor(NtpClock clock, SortedQueue first,
            SortedQueue second, long at)
    {
        return clock.findBridge(first, second, at);
    }

    static Monitor getLock(NtpClock clock)
    {
        return clock.lock;
    }

    private static final long shift(long time, long localNow, long osNow)
    {
        // Converts a local time to OS time by its distance from now: time 4000, with local now
        // 5000 and OS now 1000000, gives 999000.
        return osNow - (localNow - time);
    }

    @Override
    public boolean isReady()
    {
        return state == 10000;
    }

    private final double slopeBetween(LongPair f, LongPair s)
    {
        return (double) (s.second - f.second) / (s.first - f.first);
    }

    @Override
    public void addListener(SyncListener listener)
    {
        syncClient.listeners.add(listener);
    }

    /** Runs the task on the component this clock is bound to. */
    public void runTask(Runnable task)
    {
        component.scheduleMT(task);
    }

    private static final long interpolate(LongPair firstArray, long at,
            LongPair lastArray)
    {
        // The three differences are narrowed to int, so they must stay within int range. Equal
        // first values give the midpoint of the two second values. Example: (0,100) to (10,200) at
        // 5 gives 100*5/10+100 = 150.
        int deltaFirst = (int) (lastArray.first - firstArray.first);
        int subFirst = (int) (at - firstArray.first);
        int deltaLast = (int) (lastArray.second - firstArray.second);
        long now;
        if (deltaFirst == 0)
            now = (firstArray.second + lastArray.second) / 2L;
        else
        {
            long base = firstArray.second;
            now = (long) deltaLast * subFirst / deltaFirst + base;
        }
        return now;
    }

    static long getUncertainty(NtpClock clock)
    {
        return clock.lastSampleTime;
    }

    static double getBridgeSlope(NtpClock clock)
    {
        return clock.bridgeSlope;
    }

    static SampleBuffer getForwardSamples(NtpClock clock)
    {
        return clock.requestSamples;
    }

    @Override
    public long currentTime()
    {
        // Queries hold the predictor lock, so they never see the anchor, skew and transient fields
        // partly replaced by applyFit.
        synchronized (lock)
        {
            return octoTimeAt(timeSource.now());
        }
    }

    @Override
    public void writeLogInfo(CharArray outStream)
    {
    }

    static SampleBuffer getBackwardSamples(NtpClock clock)
    {
        return clock.responseSamples;
    }

    static long getBridgeValue(NtpClock clock)
    {
        return clock.bridgeValue;
    }
}
