package prirono;

import prirono.util.MathUtils;
import prirono.util.OctoBuffer;

public class KeepAliveTask implements Runnable{
	final TimeGetter4 server;
	
	@Override
	public void run(){
		// The header is followed by 8 bytes for the two values written after it. The nonce is
		// recorded with the send time. The task then reschedules itself with 900 plus a random
		// amount.
		long now = server.now();
		OctoBuffer packet = new OctoBuffer(TimeGetter4.getFactory(server).headerSize()+8);
		TimeGetter4.getSession(server).writeHeader(packet);
		packet.writeLength(208716044);
		packet.writeLength(TimeGetter4.getNonceBase(server)+TimeGetter4.getNonces(server).next());
		TimeGetter4.getNonces(server).record(now);
		TimeGetter4.getSession(server).send(packet, TimeGetter4.getFactory(server));
		TimeGetter4.scheduleTimeout(server, MathUtils.randomInt(200)+900, this);
	}
	
	KeepAliveTask(TimeGetter4 w){
		server=w;
	}
}
