package prirono;

import prirono.util.ByteSpan;
import prirono.util.ChainedException;
import prirono.util.OctoBuffer;

/**
 * Numbers outbound and inbound packets and seals or opens them with the cipher. Sequence numbers never become 0.
 */
public final class SequenceGenerator implements ConnectionMarker {
	/**
	 * 1 or -1, depending on the sign of castnr.
	 */
	private final int step;
	
	private long forward; // next outbound sequence number
	private long backward; // next inbound sequence number
	private final AeadCipher cipher;
	
	private SequenceGenerator(OctoSakeKeyAgreement desc, int castnr, ByteChannel source, int flags) {
		// Both counters step away from 0 in opposite directions. With castnr 3, outbound runs 1,
		// 2, 3 and inbound runs -1, -2, -3.
		step = castnr > 0 ? 1 : -1;
		forward = step;
		backward = -step;
		cipher = new AeadCipher(source,5);
		
		OctoBuffer z = new OctoBuffer();
		z.writeLength(4);
		// Key material is 4 followed by the agreement's flags XOR the given flags.
		z.writeLength(OctoSakeKeyAgreement.flagsOf(desc)^flags);
		cipher.setKeyMaterial(z,true);
	}
	
	@Override
	public int getSize(){
		return 5;
	}
	
	@Override
	public int sizeOf(OctoBuffer initResult) {
		long p=forward;
		// Values whose low 32 bits are 0 are skipped. With step 1 at 0xFFFFFFFF, the next is
		// 0x100000001.
		do{
			forward += step;
		}while((int)forward ==0);
		cipher.sealPacket(p,initResult);
		return (int)p;
	}
	
	@Override
	public int writeTo(ByteSpan in) throws ChainedException{
		long p=backward;
		do{
			backward -= step;
		}while((int)backward == 0);
		cipher.openPacket(p, in);
		return (int)p;
	}
	
	SequenceGenerator(OctoSakeKeyAgreement desc, int castnr, ByteChannel source, int flags, SequenceGenerator unused) {
		this(desc, castnr, source, flags);
	}
}
