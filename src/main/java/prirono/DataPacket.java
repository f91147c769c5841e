/*
 * Models one transport packet, turns it into bytes and back, and gives a readable dump for logs
 * through describe. write lays out a flag byte, an optional salt, four single bytes, four long
 * counters, an optional request id, an optional MTU and the payload, and read parses the same
 * layout back into fields. Both take the protocol version: from 3 a leading short checksum is
 * present, and from 4 the MTU follows on SYN packets.
 */
package prirono;

import prirono.util.ArraySort;
import prirono.util.ChainedException;
import prirono.util.CharArray;
import prirono.util.CharsetUtil;
import prirono.util.DataReader;
import prirono.util.MathUtils;
import prirono.util.OctoBuffer;

public final class DataPacket extends Connection
{
	boolean	hasData		;
	boolean	retransmit	;
	boolean	syn			;
	boolean	fin			;
	boolean	rst			;
	boolean	hasRequest	;
	
	long seq				;
	byte pong				;
	byte extraCounter		;
	long requestId			;
	byte ping				;
	public long ack			;
	long maxAckPending		;
	long max				;
	short mtu				;
	/**
	 * content holds the payload from offset for payloadLength bytes; read always sets offset to 0.
	 */
	int offset,payloadLength;
	byte[] content			;
	/**
	 * -1 means no RTT sample; describe prints other values in 50 ms units, so 4 shows as 200ms.
	 */
	byte rttSample = -1		;

	@Override public String describe(boolean b)
	{
		final CharArray ca=new CharArray();
		if(primary!=null&&secondary!=null) { ca.append(primary+"->"+secondary); ca.append(" "); } 
		ca.append("snd("); 
		if(syn) ca.append("SYN,");
		if(fin) ca.append("FIN,");
		if(rst) ca.append("RST,");
		if(hasData)
		{
			if(retransmit) ca.append("RETRANS,"); else ca.append("DATA,");
		}
		ca.append(Long.toHexString(seq));
		ca.append(",pong:"+MathUtils.toUnsigned(pong));
		if(rttSample!=-1) ca.append(",rttSamp:"+(MathUtils.toUnsigned(rttSample)*50)+"ms");

		ca.append(") rcv("); 
		ca.append("extraCtr:"+MathUtils.toUnsigned(extraCounter));
		if(hasRequest) ca.append(",request:").append(Long.toHexString(requestId));
		ca.append(",ping:"+MathUtils.toUnsigned(ping));
		ca.append(",ack:").append(Long.toHexString(ack));
		ca.append(",max:").append(Long.toHexString(max));
		ca.append(",max_acp:").append(Long.toHexString(maxAckPending));
		if(mtu!=0) ca.append(",mtu:"+mtu);
		ca.append(") ");
		if(b) ca.append("content:"+CharsetUtil.asString(content,offset,payloadLength));
		else ca.appendInteger(payloadLength).append(" bytes");
		return ca+"";
	}

	public static void write(final short version,final DataPacket pkt,final OctoBuffer sink)
	{
		// The sink may already hold data, so every position below is relative to start, the end
		// mark when this packet began.
		long start=sink.endMark();
		byte obfuscationSalt=0;
		if(version>=3)
		{
			// Placeholder for the checksum, filled in at the end once the bytes after it are
			// written.
			sink.appendShort(0);
			// only retransmissions and requests are masked
			if(pkt.retransmit||pkt.hasRequest) obfuscationSalt=(byte)MathUtils.randomInt(256);
			else obfuscationSalt=0;
		} else obfuscationSalt=0;
		byte flags;
		flags = pkt.hasData  ?(byte)1:0;
		if(pkt.retransmit)	flags|=(byte)0x02;
		if(pkt.syn)			flags|=(byte)0x04;
		if(pkt.fin)			flags|=(byte)0x08;
		if(pkt.rst)			flags|=(byte)0x10;
		if(pkt.hasRequest)	flags|=(byte)0x20;
		// A random salt of 0 leaves this bit clear, so that packet goes out unmasked even when it
		// is a retransmission or request.
		if(obfuscationSalt!=0) flags|=(byte)0x40;
		sink.writeByte(flags);
		if(obfuscationSalt!=0) sink.writeByte(obfuscationSalt);
		sink.writeByte(pkt.pong);
		sink.writeByte(pkt.rttSample);
		sink.writeByte(pkt.extraCounter);
		sink.writeByte(pkt.ping);
		sink.writeLongValue(pkt.seq);
		sink.writeLongValue(pkt.ack);
		sink.writeLongValue(pkt.maxAckPending);
		sink.writeLongValue(pkt.max);
		if(pkt.hasRequest) sink.writeLongValue(pkt.requestId);
		if(version>=4)
		if(pkt.syn) sink.appendShort(pkt.mtu);
		if(pkt.content!=null) sink.writeBytes(pkt.content,pkt.offset,pkt.payloadLength);
		int length=(int)(sink.endMark()-start);
		// More than 50 bytes beyond the payload trips the assertion; the check runs before masking
		// and checksumming.
		if(length>pkt.payloadLength+50) Assert.checkAssertion(false,"len: "+length+" plen:" + pkt.payloadLength);
		// Masks everything from start+4 on, which in version 3 and later is past the checksum,
		// flags and salt bytes, so read can still parse those.
		if(obfuscationSalt!=0) sink.writeAt(4L+start,length-4,obfuscationSalt);
		if(version>=3)
		{
			// The checksum covers only the bytes after itself, so its own two bytes are taken off
			// the length.
			length-=2;
			final short cks=(short)sink.checksumAt(2L+start,length);
			sink.putShortAt(start,cks);
		}
	}

	public static DataPacket read(short version,DataReader src,final EndPoint source,final EndPoint dest) throws ChainedException
	{
		final DataPacket pkt=new DataPacket();
		pkt.primary=source; pkt.secondary=dest;
		if(version>=3)
		{
			// For version 3 and later the leading short is compared with a short taken from the
			// reader's hashCode, and a mismatch throws.
			final short checksum=src.readShort2();
			final short hc=(short)src.hashCode();
			if(checksum!=hc) throw new ChainedException("Packet had checksum "+checksum+" but claims it has checksum "+hc);
		}
		else if(version<0)
		{
			// A negative version means the checksum is skipped, not checked: subtracting
			// Short.MIN_VALUE adds 32768, so -32765 becomes 3 and two bytes are skipped.
			version-=Short.MIN_VALUE;
			if(version>=3)
			src.skipBytes(2L);
		}
		byte flags=src.readByte();
		if((flags&1)!=0) pkt.hasData=true;
		if((flags&2)!=0) pkt.retransmit=true;
		if((flags&4)!=0) pkt.syn=true;
		if((flags&8)!=0) pkt.fin=true;
		if((flags&16)!=0) pkt.rst=true;
		if((flags&32)!=0) pkt.hasRequest=true;
		boolean obfuscationUsed=(flags&64)!=0;
		if(obfuscationUsed)
		{
			// The salt is followed by the masked remainder, which is unmasked into a fresh buffer
			// that replaces src for every later field.
			final byte salt=src.readByte();
			final byte[] decrypt=src.readRemaining();
			ArraySort.unmask(decrypt,salt);
			src=new OctoBuffer(decrypt);
		}
		pkt.pong=src.readByte();
		pkt.rttSample=src.readByte();
		pkt.extraCounter=src.readByte();
		pkt.ping=src.readByte();
		pkt.seq=src.readLong2();
		pkt.ack=src.readLong2();
		pkt.maxAckPending=src.readLong2();
		pkt.max=src.readLong2();
		if(pkt.hasRequest) pkt.requestId=src.readLong2();
		if(version>=4)
		if(pkt.syn) pkt.mtu=src.readShort2();
		// Whatever is left after the header is payload.
		pkt.payloadLength=src.size();
		pkt.offset=0; pkt.content=src.readRemaining();
		return pkt;
	}

	/**
	 * Returns null for a packet that is itself a reset, so a reset is never answered with one;
	 * otherwise a bare packet with only RST set.
	 */
	public static DataPacket makeRstReply(final DataPacket p)
	{
		DataPacket rst=null;
		if(!p.rst)
		{
			rst=new DataPacket();
			rst.rst=true;
		}
		return rst;
	}

	/**
	 * A packet counts as ready only when it carries SYN.
	 */
	@Override public boolean isReady() { return syn; }
}
