/*
 * Holds one client's log id, client id, counter, address, type and version, and serializes them
 * into a ByteArrayBuffer as a record tagged 5. The length field is written as a zero placeholder
 * first and patched once the whole record is written, so the record carries its own size.
 */
package prirono;

public final class ClientInfo
    implements ByteSink
{
    public EndPoint address = EndPoint.ANY_V4;
    public long count = 0L;
    public final long logId;
    public final String clientId;
    public final String type;
    public final String version;

    public void setAddress(EndPoint address)
    {
        // A null address, or one the same as EndPoint.ANY_V4, is ignored, so the field keeps the
        // last specific address it was given.
        if ((address != null) && (!address.sameAs(EndPoint.ANY_V4)))
            this.address = address;
    }

    @Override
    public short getType()
    {
        return 5;
    }

    @Override
    public int write(prirono.util.ByteArrayBuffer buffer, long i)
    {
        int headerSize = 0;
        headerSize += buffer.writeShort(5);
        headerSize += buffer.writeInt(0);
        // The placeholder int is the last thing written, so it starts 4 bytes before the current
        // end of the buffer.
        int lengthPos = buffer.size() - 4;
        // The total starts with the header bytes, so the patched length counts the type and length
        // fields as well as the body.
        int total = headerSize;
        total += buffer.writeLong(logId);
        total += buffer.writeString(clientId);
        total += buffer.writeLong(count);
        total += buffer.writeMessage(address);
        total += buffer.writeString(type);
        total += buffer.writeString(version);
        // patch the placeholder length written above
        buffer.writeIntAt(lengthPos, total);
        return total;
    }

    public void setCount(long count)
    {
        this.count = count;
    }

    @Override
    public int getLength()
    {
        return 15;
    }

    @Override
    public String toString()
    {
        return "ClientInfo:logID=" + logId + ",ID=" + clientId + ",ip="
                + address + ",nr=" + count + ",type=" + type + ",version="
                + version;
    }

    public ClientInfo(long logId, String clientId, String type, String version)
    {
        this.logId = logId;
        this.clientId = clientId;
        this.type = type;
        this.version = version;
    }
}
