package prirono;

/**
 * A data packet: a slice of a byte array, or a stream termination marker.
 */
public final class DataPacket2
{
    /** True iff this packet represents a stream shutdown. */
    public final boolean last;

    /** The data that the packet brings; never null. */
    public final byte[] data;

    /** whether this packet is urgent. */
    public final boolean urgent;

    /**
     * The start offset within the data array of the packet data.
     */
    public final int offset;

    /**
     * The amount of array positions used by this packet.
     */
    public final int length;

    /**
     * Only logs, never throws, unless offset is 0 or the packet reaches the end of the array. Example:
     * offset 4 with length 10 on a 14-byte array passes, and offset 4 with length 5 fails.
     */
    public void checkValid()
    {
        Assert.logAssertion(offset == 0 || data.length == offset + length);
    }

    public DataPacket2(boolean isLast, byte[] data, int offset, int use,
                          boolean _urgent)
    {
        this.last = isLast;
        this.data = data;
        this.urgent = _urgent;
        this.offset = offset;
        this.length = use;
        // Data must be non-null; the check runs after the fields are assigned.
        Assert.checkAssertion(data != null);
    }
}
