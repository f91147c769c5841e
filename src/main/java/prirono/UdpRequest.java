/*
 * Describes a UDP request body: a peer id capped at 40 encoded bytes, a target length, a length
 * hint and a fixed-length flag. serialize writes these fields and, unless the length is fixed,
 * pads so the written bytes plus headerLength equal length. The three factories differ in hint,
 * fixedness and what they pass as headerLength.
 */
package prirono;

import prirono.util.OctoBuffer;
import prirono.util.StringCodec;

public final class UdpRequest 
{
	public final String peerId;
	public final int length, lengthHint;
	public final boolean fixedLength;
	private final int headerLength;

	private void writeBody(final OctoBuffer $b) 
	{
		$b.writeLength(4);
		$b.writeStringLength(peerId);
		$b.writeLength(length);
		$b.writeLength(lengthHint);
		$b.writeBoolean(fixedLength);
		
		if(!fixedLength)
		{
			// After padding the body size is length minus headerLength; a negative count trips the
			// assertion first.
			int $l=length-headerLength-$b.size();
			if($l<0) Assert.checkAssertion(false,peerId+", "+length+", "+headerLength+", "+$b.size());
			byte[] $pad=new byte[$l];

			// Filler byte i is (i+1)*(42+i) cut to a byte: 42, 86, then 132, which wraps to -124.
			for(int $i=0,$thingy=42;$i<$pad.length;$i++,$thingy++) $pad[$i]=(byte)(($i+1)*$thingy);
			$b.writeArray($pad);
		}
	}
	
	private UdpRequest(final String $p,final int $l,final int $lh,final boolean $fl,final int $hl) {
		peerId=truncateId($p);
		length=$l;
		lengthHint=$lh;
		fixedLength=$fl;
		headerLength=$hl;
	}
	static UdpRequest withLength(final String $id,final int $len,final int $hl) {
		return new UdpRequest($id,$len,-1,false,$hl);
	}
	// ids longer than 40 encoded bytes are shortened one character at a time
	private static String truncateId(final String $id)
	{
		// An id encoding to 45 bytes at one byte per character loses five characters.
		String $r=$id;
		if(StringCodec.toBytes($id).length>40) 
		{ 
			$r=$id; 
			do { $r=$r.substring(0,$r.length()-1); } 
				while(StringCodec.toBytes($r).length>40); 
			Logger.logLevel("Truncated id "+$id+" to "+$r,10,"pe.PUdpRq");
		} 
		return $r;
	}
	OctoBuffer serialize() 
	{
		OctoBuffer $buffer=new OctoBuffer();
		writeBody($buffer);
		return $buffer;
	}
	static UdpRequest withPaddedLength(final String $id,final int $len,final int $hl) {
		return new UdpRequest($id,$len,-1,true,$hl);
	}
	static UdpRequest forPayload(final String $id,final int $len,final int $lengthHint) 
	{
		// compute the overhead
		int $overhead=4/*version*/+4/*length*/+(StringCodec.toBytes($id).length+4)/*id*/;
		$overhead+=4/*length*/+1/*fixed*/;

		// For an id encoding to 10 bytes the overhead is 4+4+14+4+1 = 27, so a 100-byte payload
		// gives length 127 with headerLength 100.
		final int $total=$overhead+$len;

		return new UdpRequest($id,$total,$lengthHint,false,$len);
	}
	@Override public String toString() { return "UdpReq("+headerLength+", "+peerId+", "+length+", "+fixedLength+")"; }
}
