/*
 * Time source interface reporting readiness and the current time, with two shared clock instances.
 */
package prirono;

public
interface TimeSource extends TimeSource3 {

    public static final TimeSource primary = new SystemClock();

    public static final TimeSource secondary = new SystemClock2();

    public boolean isReady();

    public long currentTime();
}
