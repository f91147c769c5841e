/*
 * Periodic probe for a TimeGetter4: each run sends a fixed constant plus an index (nonce base plus
 * the count of recorded times), records now at that index, and reschedules itself after 900 plus
 * randomInt(200).
 */
package prirono;

import prirono.util.MathUtils;
import prirono.util.OctoBuffer;

public class KeepAliveTask implements Runnable{
	final TimeGetter4 server;
	
	@Override
	public void run(){
		long now = server.getComponent().now();
		OctoBuffer packet = new OctoBuffer(TimeGetter4.factoryOf(server).getDepth()+8);
		TimeGetter4.sessionOf(server).writeHeader(packet);
		packet.writeLength(208716044);
		packet.writeLength(TimeGetter4.nonceBaseOf(server)+TimeGetter4.noncesOf(server).size());
		TimeGetter4.noncesOf(server).add(now);
		TimeGetter4.sessionOf(server).send(packet, TimeGetter4.factoryOf(server));
		TimeGetter4.scheduleOn(server, MathUtils.randomInt(200)+900, this);
	}
	
	KeepAliveTask(TimeGetter4 w){
		server=w;
	}
}
