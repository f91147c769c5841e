/*
 * Packet channel contract covering writing values or packets, an open check, a
 * count-per-time-window check, flushing and closing.
 */
package prirono;

public interface Channel2
{
    public void writeValues(Object[] values);
    public void write(DataPacket request);

    public boolean isOpen();
    public boolean checkWindow(int allowedCount, long timeWindow);
    
    public void sendPacket(DataPacket packet, long writeTime, boolean isSubs);
    public void flush();
    public void close();
}
