package prirono;

/**
 * Clock that reads System.currentTimeMillis and reports itself as not absolute.
 */
public class SystemClock2 implements TimeSource
{
    public long currentTime()
    {
        return wallTime();
    }

    SystemClock2()
    {
        
    }

    public boolean isAbsolute()
    {
        return false;
    }

    public long wallTime()
    {
        return System.currentTimeMillis();
    }

}
