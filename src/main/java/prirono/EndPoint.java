package prirono;

import java.net.InetAddress;
import java.net.UnknownHostException;

import prirono.util.ChainedException;

/**
 * An IP address and a port number. This class is immutable.
 */

public final class EndPoint extends IpAddress implements Marker4
{
	public static final EndPoint ANY_V4 = new EndPoint(IpAddress2.ANY_ADDRESS,0);
	public static final EndPoint ANY_V6 = new EndPoint(IpAddress2.LOOPBACK_V4,0);
	/**
	 * Both caches are filled on first use. Since address and port are final, every build gives the
	 * same content.
	 */
	private byte[] bytesCache;
	private String textCache;
	
	/**
	 * Address of this EndPoint.
	 */
	private final IpAddress2 address;
	/**
	 * Port of this EndPoint.
	 */
	private final int port;
	
	/**
	 * Construct an EndPoint from an existing address.
	 * @param ia
	   The address to underly this.
	 * @param aPort
	   The port to underly this.
	 */
	public EndPoint(IpAddress2 ia, int aPort)
	{
		address = ia;
		port = aPort;
	}

	/**
	 * Construct an EndPoint from an address given as an int and a port.
	 */
	public EndPoint(int intAddress, int aPort)
	{
		this(new IpAddress2(intAddress),aPort);
	}

	/**
	   Construct an EndPoint from the raw address bytes and a port.
	 */
	public EndPoint(byte[] aRawAddress,int aPort)
	{
		this(new IpAddress2(aRawAddress),aPort);
	}

	/**
	 * Parses a "host:port" string, resolving the host.

	   @param s
	     A string of the address that you want to turn into a parsed EndPoint.
	 */
	public static EndPoint parse(String s) throws UnknownHostException,ChainedException
	{
		return fromParsed(new HostPort(s));
	}

	/**
	   Do these two addresses actually represent the same address with the same port?
	   This is more efficient than equals, as it doesn't have to do a typecheck.
	   @param that
	     The other address.
	 */
	public boolean sameAs(EndPoint that)
	{
		// A null argument gives false.
		return that!=null && port==that.port &&
			address.sameAddress(that.address);
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality is by port and sameAddress, the same test as sameAs, with a type check added.
		if(o==null)	return false;
		if(!(o instanceof EndPoint)) return false;
		EndPoint ep = (EndPoint)o;		
		if(port!=ep.port) return false;
		if(!address.sameAddress(ep.address))
			return false;
		return true;
	}

	/**
	 * Construct an EndPoint from its text form.
	 * @param s
	   The string form of the address and port.
	 */
	public EndPoint(String s) throws ChainedException
	{
		this(new HostPort(s));
	}

	/**
	 * Construct an EndPoint from a HostPort object.
	 * @param hp
	   The HostPort object that holds the host and the port.
	 */
	public EndPoint(HostPort hp) throws ChainedException
	{
		this(new IpAddress2(hp.getHost()),hp.getPort());
	}

	/**
	 * Builds an EndPoint from an InetAddress object.
	   @param iae
	     The address to underly this.
	   @param aPort
	     The port to underly this.
	 */
	public EndPoint(InetAddress iae, int aPort)
	{
		this(new IpAddress2(iae),aPort);
	}

	/**
	 * Returns the address of this EndPoint.
	 */
	public IpAddress2 getAddress() { return address; }

	/** Returns the port of this EndPoint. */
	public int getPort() { return port; }
	
	/**
	 * Returns the String representation of the address.
	 */
	public String getHostString() {
		return address.toString();
	}

	@Override
	public String toString()
	{
		if(textCache==null)
			textCache = address.toHostLiteral()+":"+port;
		return textCache;		
	}
	
	@Override
	public int hashCode() {
		// Combines the port with the address hash.
		return port+address.hashCode();
	}
	
	public int getVersion() { return address.asInt(); }
	
	/**
	 * An InetAddress object for the address of this EndPoint.
	 */
	public InetAddress toInetAddress()
	{
		return address.toInetAddress();
	}

	/**
	 * Returns the address bytes followed by the port in two bytes.
	 * @return
	   The array is cached, so don't modify it.
	 */
	public byte[] toBytes()
	{
		if(bytesCache==null)
		{
			// The length follows the address bytes, so IPv4 gives 6 bytes in total.
			int l0 = address.bytes.length;
			bytesCache = new byte[l0+2];
			System.arraycopy(address.bytes,0,bytesCache,0,l0);
			// The port is written big-endian in two bytes, so 8080 (0x1F90) becomes 0x1F, 0x90.
			// Higher bits are dropped.
			bytesCache[l0] = (byte)(port>>8);
			bytesCache[l0+1] = (byte)port;
		}
		// The same cached array is returned to every caller, so it must not be changed.
		return bytesCache;
	}	

	/**
	 * Does the address match the address of this EndPoint?
	 * @param pa
	   The address to compare with.
	 */
	public boolean matchesAddress(IpAddress2 pa) { return address.sameAddress(pa); }
	
	/**
	 * Builds an EndPoint from a HostPort, resolving the host.
	 */
	public static EndPoint fromParsed(HostPort hp) throws UnknownHostException {
		// Unlike the HostPort constructor, this resolves the host and can throw
		// UnknownHostException.
		return new EndPoint(IpAddress2.resolve(hp.getHost()),hp.getPort());
	}
}
