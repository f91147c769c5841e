package prirono;

import prirono.util.OctoBuffer;

public class SocketCallback implements OptionsMarker
{
	final StreamPacketProtocol owner;

	private final HandlerSocket connection;

	private final Runnable onDone;

	SocketCallback(StreamPacketProtocol _object, HandlerSocket n, Runnable o)
	{
		owner = _object;
		connection = n;
		onDone = o;
	}

	@Override
	public void handle(OctoBuffer error, PacketBase result)
	{
		// onDone is detached first, whatever the outcome.
		connection.detach(onDone);

		// Exactly one of failWith or complete is called.
		if (result.isFailed())
			connection.failWith(result, "socket");
		else
			connection.complete(StreamPacketProtocol.createStream(owner, result));
	}
}
