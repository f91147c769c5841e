package prirono;

/**
 * The host record sent once after a log server is chosen: who is logging.
 */
public final class RecordEntry
    implements ByteSink
{
    private final HostResolver2 owner;

    @Override
    public short getType()
    {
        return 4;
    }

    @Override
    public int getLength()
    {
        return 15;
    }

    @Override
    public int write(prirono.util.ByteArrayBuffer buffer, long i)
    {
        // Form: type 4 as a short, the int length of the whole record, then id, unique id,
        // platform, variant and version as strings (the layout of ClientInfo).
        int total = buffer.writeShort(4);
        total += buffer.writeInt(0);
        int lengthPos = buffer.size() - 4;
        total += buffer.writeString(owner.getId());
        total += buffer.writeString(owner.getUniqueId());
        total += buffer.writeString(owner.getPlatform());
        total += buffer.writeString(owner.getVariant());
        total += buffer.writeString(String.valueOf(owner.getVersion()));
        buffer.writeIntAt(lengthPos, total);
        return total;
    }

    public RecordEntry(HostResolver2 owner)
    {
        this.owner = owner;
    }
}
