/*
 * Mutable holder for a datagram's byte array, length and peer address. The length is kept apart
 * from the array, so getLength reports the value set, not data.length.
 */
package prirono;

import prirono.util.StopHandle;

public final class Datagram implements StopHandle
{
    public Datagram(final byte[] data)
    {
        this.data= data;
        this.address= EMPTY_ADDRESS;
    }
    

    public void setAddress(final EndPoint address)
    {
        this.address= address;
    }

        
    public int getLength()
    {
        return length;
    }


    public String toString()
    {
        return "addr:"+address+" len:"+length;
    }


    public byte[] getData()
    {
        return data;
    }


    public void setData(byte[] data)
    {
        this.data= data;
    }


    public EndPoint getAddress()
    {
        return address;
    }
    

    public void setLength(int len)
    {
        length= len;
    }
    
    /**
     * Placeholder endpoint (0, -1), shared by all instances, used until setAddress is called.
     */
    private static final EndPoint EMPTY_ADDRESS= new EndPoint(0, -1);
    private byte[] data;
    private int length;
    private EndPoint address;
}
