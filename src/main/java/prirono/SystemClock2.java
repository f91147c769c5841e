/*
 * Time source backed by System.currentTimeMillis. isReady is always false, so ProtocolError treats
 * its stamps as relative.
 */
package prirono;

public class SystemClock2 implements TimeSource
{
    public long currentTime()
    {
        return currentTimeMillis();
    }

    SystemClock2()
    {
        
    }

    public boolean isReady()
    {
        return false;
    }

    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

}
