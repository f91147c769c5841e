/*
 * Appends one packet to a buffer. It reserves 14 header bytes, writes the data raw for flag 0 or
 * compressed for flag 1, then fills the header in with the length measured from the start
 * position. An unknown flag falls back to raw, and the header records the flag actually used.
 */
package prirono;

import java.io.IOException;
import prirono.util.ByteArrayBuffer;
import prirono.util.ByteOrderUtil;

public final class PacketPacker {

	public static void pack(
			final ByteArrayBuffer packet,
			final ByteArrayBuffer data,
			byte packingFlag
	) {
		final int startPos=packet.size();
		try {
			packet.advance(14);
			if (packingFlag==1) {
				ByteOrderUtil.compress(data,packet);
			}
			else if (packingFlag==0) {
				packet.appendBytes(data);
			}
			else {
				Logger.logLevel("Unknown packing flag "+packingFlag+". Using NONE",5,"PUtils");
				packingFlag=0;
				packet.appendBytes(data);
			}
			PacketHeader.writeHeader(packet,startPos,packet.size()-startPos,(byte)0,packingFlag);
		} catch (IOException ioe) {
			Assert.checkAssertion(false,"GZipping failed:\n"+ioe);
		}
	}
}
