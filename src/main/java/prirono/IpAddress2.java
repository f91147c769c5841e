package prirono;

import java.net.InetAddress;
import java.net.UnknownHostException;
import prirono.util.ArraySort;
import prirono.util.ChainedException;

public final class IpAddress2
{
	/**
	 * The shared zero arrays must never be written, since every all-zero address points at them.
	 */
	private static final byte[] ZERO_V4 = new byte[4]; // Java zero initializes

	private static final byte[] ZERO_V6 = new byte[16]; // Java zero initializes
	
	public static final IpAddress2 ANY_ADDRESS = new IpAddress2(ZERO_V4);
	
	public static final IpAddress2 LOOPBACK_V4 = new IpAddress2(127, 0, 0, 1);
	
	public static final IpAddress2 LOOPBACK_V6;
	
	static
	{
		byte[] loop = new byte[16];
		loop[15] = 1;
		LOOPBACK_V6 = new IpAddress2(loop, false);
	}
	
	/**
	 * Test whether an IP address is in the 127.x.x.x loopback range or is the IPv6 loopback address
	 */
	public boolean isLoopback()
	{
		// IPv4 checks only the first byte, so any 127.x.x.x address counts.
		boolean loopback = false;
		if (bytes.length == 4)
			loopback = (bytes[0] == 127);
		else
		{
			loopback = ArraySort.sameBytes(bytes, LOOPBACK_V6.bytes);
		}
		return loopback;
	}
	
	/**
	 * Create new address from given byte array
	 */
	public IpAddress2(byte[] bytes)
	{
		this(bytes, true);
	}

	
	private boolean isAllZero(byte[] bytes)
	{
		for (int i = 0 ; i < bytes.length ; i++)
		{
			if (bytes[i] != 0)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Create new address from given 32-bit integer value
	 */
	public IpAddress2(int value)
	{
		this(IpAddress.intToBytes(value), false);
	}

	/** Test whether this OctoIP is identical to another */
	@Override
	public boolean equals(Object obj)
	{
		boolean is = false;
		if ((obj instanceof IpAddress2))
		{
			IpAddress2 x = (IpAddress2) obj;
			is = hash == x.hash && ArraySort.sameBytes(bytes, x.bytes);
		}
		return is;
	}
	
	/** Construct address from 4 or 16 bytes */
	public IpAddress2(byte[] bytes, boolean readOnly)
	{
		// Only 4 (IPv4) or 16 (IPv6) bytes are accepted.
		if (bytes.length != 4 && bytes.length != 16)
			Assert.checkAssertion(false, "Not an 4/16 byte OctoIP, but " + bytes.length);
		
		// All-zero input is replaced by the shared array, so isWildcard can test by identity.
		if (isAllZero(bytes))
		{
			this.bytes = bytes.length == 4 ? ZERO_V4 : ZERO_V6;
		}
		else
		{
			if (readOnly)
				// Copy so that the caller cannot modify the contents afterwards
				this.bytes = (byte[]) bytes.clone();
			else
				// The caller hands over the array
				this.bytes = bytes;
		}
		// Text and hash are derived from the given bytes, whose contents match the stored array.
		this.text = IpAddress.toText(bytes);
		hash = IpAddress.bytesToInt(bytes);
	}

	/**
	 * Obtain IPv4 address as 32-bit value, this requires that bytes have length 4
	 */
	public int asInt()
	{
		Assert.logAssertion(bytes.length == 4);
		// For a 4-byte address the hash doubles as its 32-bit value.
		return hash;
	}

	/**
	 * Construct from string representation
	 */
	public IpAddress2(String spec) throws ChainedException
	{
		this(IpAddress.parseAddress(spec), false);
	}

	public final boolean sameAddress(IpAddress2 x)
	{
		return x != null && hash == x.hash && ArraySort.sameBytes(bytes, x.bytes);
	}

	/** Obtain internal string representation */
	@Override
	public String toString()
	{
		return text;
	}

	/** Construct address from given internet address */
	public IpAddress2(InetAddress addr)
	{
		this(addr.getAddress(), false);
		// Caching the given address lets toInetAddress return it without building a new one.
		inetAddress = addr;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode()
	{
		return hash;
	}

	/**
	 * Obtain JDK internet address representation
	 */
	public InetAddress toInetAddress()
	{
		// Built lazily on first use and cached.
		if (inetAddress == null)
		{
			try
			{
				inetAddress = InetAddress.getByAddress(this.bytes);
			}
			catch (UnknownHostException x)
			{
				// unreachable
				throw new RuntimeException(x);
			}
		}
		return inetAddress;
	}

	/**
	 * Obtain a string representation that can be used in <code>[host]:port</code> style format
	 */
	public String toHostLiteral()
	{
		return bytes.length == 4 ? text : "[" + text + "]";
	}

	public static IpAddress2 resolve(String host) throws UnknownHostException
	{
		// Only the first resolved address is used.
		return IpAddress.getResolver().resolveHost(host)[0];
	}

	public IpAddress2(int ip_1, int ip_2, int ip_3, int ip_4)
	{
		// Each part is cast to byte, so only its low 8 bits count; 256 becomes 0.
		this(new byte[] { (byte) ip_1, (byte) ip_2, (byte) ip_3, (byte) ip_4 }, false);
	}

	protected InetAddress inetAddress;

	protected final byte[] bytes;

	protected final String text;

	protected final int hash;

	/**
	 * Test whether this address is the all-zero wildcard address, by identity of the shared zero arrays
	 */
	public boolean isWildcard()
	{
		return bytes == ZERO_V4 || bytes == ZERO_V6;
	}
}
