package prirono;

import prirono.syncexec2.BufferedComponent;
import prirono.util.ByteSequence;
import prirono.util.OctoBuffer;

/**
   Runs when reading a request body has stopped: hands on the body if all of it was
   read, and otherwise rejects or aborts the request.
 */
public class BodyReaderTask implements Runnable
{
final DispatchedHttpRequest owner;
private final BufferedComponent channel;
private final int expectedLength;
private final OctoBuffer buffer;
private final PacketSink listener;
@Override
public void run() {
	// The body is handed on only when exactly expectedLength bytes were read, and bodyLength is
	// then reset to 0.
	if(channel.getBufferSource().size()==expectedLength) 	{
		DispatchedHttpRequest.getRequestOf(owner).setBody((ByteSequence) buffer);
		owner.bodyLength = 0;
		listener.accept(owner);
		return;
	}
	// Reading that stopped normally but short of the length is rejected with status 413.
	if(channel.isDone()) 	{
		Logger.logLevel("Aborting reading of body for "+owner+ " after "+buffer.size()+" bytes",
			12,"disHTTPreq");
		owner.rejectStatus(413);
		return;
	}
	// Any other stop is a failure of the reader and is passed on with its reason.
	Logger.logLevel("Aborting "+owner+" body reader shut down with "+ channel.getStatusName(),
		12,"disHTTPreq");
	DispatchedHttpRequest.delegateSend(owner,channel,"body reader");
}

BodyReaderTask(DispatchedHttpRequest request, BufferedComponent reader, int length, OctoBuffer buffer, PacketSink packetSink) {
	super();
	owner = request;
	channel = reader;
	expectedLength = length;
	this.buffer = buffer;
	listener = packetSink;
}
}
