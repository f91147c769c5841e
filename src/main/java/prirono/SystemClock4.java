package prirono;

import prirono.util.AbstractTextAppender;
import prirono.util.CharArray;
import prirono.util.DurationFormatter;

/**
 * Millisecond clock helper for Prirono.
 *
 * <p>
 * The platform clock is read and a maintained offset is added, so that the
 * returned time does not run backwards. Backward jumps, and forward jumps of
 * more than an hour, are logged.
 * </p>
 */
public final class SystemClock4
{
    public static boolean enabled = true;

    public static long currentMillis()
    {
        return SystemClock4.getMillis();
    }

    /**
     * Exits the VM with the indicated status value.
     *
     * @param _code the exit status
     */
    public static void exit(int _code)
    {
        System.exit(_code);
    }

    /**
     * Writes a report of a Throwable to the given appender.
     *
     * @param log the appender to write to
     *
     * @param failure the throwable to report
     */
    public static void report(AbstractTextAppender log, Throwable failure)
    {
        prirono.jvm.Diagnostics.logThrowable(log, failure);

        SourceMapHeader.writeHeader(log);
    }

    /**
     * Helper method for generating an informational abstract on
     * throwables, in a standard way.
     *
     * @param _exc the throwable we want to receive an abstract from
     *
     * @return the abstract of the throwable, as written by
     * {@link #report(AbstractTextAppender, Throwable)}.
     */
    public static String stackTraceOf(Throwable _exc)
    {
        CharArray ca = new CharArray();
        report(ca, _exc);
        return ca.toString();
    }

    /**
     * Retrieves the Prirono system time with millisecond precision.
     *
     * @return the millisecond time, as computed by {@link #computeMillis()}.
     */
    public static long getMillis()
    {
        return computeMillis();
    }

    private static final Monitor lock = Monitor.create("OctoSystem millis");
    private static long offset = 0;
    /**
     * 1L << 62 marks "no reading yet"; any realistic first reading is below it and takes the
     * first-call branch.
     */
    private static long lastTime = 1L << 62;
    private static long lastJumpCheck = 0;
    private static long nextWarning = 0;

    public static long computeMillis()
    {
        int log = 0;
        long plat, ans, diff;
        synchronized (lock)
        {
            plat = prirono.platform.Platform.get().getTime();

            ans = plat + offset;

            diff = ans - lastTime;

            check: if (diff >= 0)
            {
                if (diff > 60 * 60 * 1000) // >one hour
                {
                    log = 15;
                }
            }
            else if (lastTime == 1L << 62)
            {
                // first call: start the clock at 1
                offset = 1 - ans;
                // The first call starts the clock at 1; for example a platform reading of 5000
                // sets offset to -4999.
                ans = 1;
                diff = 0;
            }
            else
            {
                // a backward jump of just under 2^32 ms may be a 32-bit wrap of the platform clock
                if (((diff > -0x1_0000_0000L) && (diff < -4208567296L)))
                {
                    final long ambig = lastTime - offset;
                    // The 2^32 correction is applied only if both this reading and the previous
                    // platform reading fit in 32 bits, either signed or unsigned.
                    if (((plat == (int) plat)       && (ambig == (int) ambig))
                        || ((plat >>> 32) == 0 && (ambig >>> 32) == 0))
                    {
                        offset += 0x1_0000_0000L;
                        diff += 0x1_0000_0000L;
                        ans += 0x1_0000_0000L;
                        if (diff > 60 * 60 * 1000) // >one hour
                        {
                            log = 15;
                        }
                        // Leaves the labelled block, so lastTime is still updated with the
                        // corrected value.
                        break check;  // skips the backward jump handling below
                    }
                }
                // log each backward jump once
                if (lastJumpCheck != lastTime)
                {
                    // Jumps of 1 or 2 ms log at level 15. Larger ones log at level 5 at most once
                    // per hour of clock time, and otherwise at level 12.
                    if (diff >= -2)
                    {
                        log = 15;
                    }
                    else if (lastTime > nextWarning) // warn at most once an hour
                    {
                        log = 5;
                        nextWarning = lastTime + 60 * 60 * 1000;
                    }
                    else
                    {
                        log = 12;
                    }
                    lastJumpCheck = lastTime;
                }
                // For -100..-1 ms the last time is repeated, so the result never decreases.
                if (diff >= -100)  // very small rollback - hold the last time
                {
                    ans = lastTime;
                }
                else if (diff >= -1000) // move the offset forward by one second
                {
                    // For -1000..-101 ms adding 1000 puts the result 0..899 ms after lastTime.
                    offset += 1000;
                    ans += 1000;
                }
                else // larger rollback: absorb it in the offset
                {
                    // This makes ans equal to lastTime, and later readings continue from there.
                    offset -= diff;
                    ans = lastTime;
                }
            }
            lastTime = ans;
        }
        // Logging happens after the lock is released.
        if (log != 0)
        {
            Logger.logLevel(prirono.platform.Platform.get().getName() + " (=" + plat + ") jumped "
                + DurationFormatter.formatDuration(diff), log | 0x1000, "OctoSys");
        }

        return ans;
    }

    /**
     *
     *
     * @param _l non-zero, positive number of milliseconds
     *
     * @return _l
     */
    public static final long checkPositive(long _l)
    {
        // A non-positive value is only logged and is returned unchanged.
        if (_l <= 0)
        {
            Assert.logAssertion(false, "Non-positiv millis");
        }
        return _l;
    }

    /**
     * Retrieves the wall clock time.
     *
     * @return System.currentTimeMillis()
     */
    public static long wallClockMillis()
    {
        // Unlike getMillis, this has no offset, so it can jump backwards.
        return System.currentTimeMillis();
    }
}
