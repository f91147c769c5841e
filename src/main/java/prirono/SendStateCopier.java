/*
 * Holds a DataPacket2 with a timestamp and copies it into a DataPacket as a data packet: urgent
 * becomes FIN, last becomes SYN, and a SYN also takes its MTU from the connection config. The
 * payload array is shared, not copied.
 */
package prirono;

public final class SendStateCopier
{
	DataPacket2	source		;
	long		timestamp	;

	public SendStateCopier(final DataPacket2 source,final long timestamp)
	{ this.source=source; this.timestamp=timestamp; }
	static void applyTo(final SendStateCopier ssc,final DataPacket pkt,final ConnectionConfig connectionConfig)
	{ ssc.fill(pkt,connectionConfig); }
	private void fill(final DataPacket pkt,final ConnectionConfig connectionConfig)
	{
		pkt.hasData		=true			;
		pkt.fin			=source.urgent	;
		pkt.syn			=source.last	;
		if(pkt.syn) pkt.mtu=connectionConfig.maxTcpPacketSize;
		pkt.content		=source.data	;
		pkt.payloadLength=source.length	;
		pkt.offset		=source.offset	;
	}
}
