/*
 * Completion of a stream packet protocol's connect. It first unregisters onDone from the socket,
 * then either reports a shutdown result as a socket failure or forwards the socket to a stream
 * built over the result.
 */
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
		// Removed first so onDone does not stay registered once the outcome is handled.
		connection.removeCompletion(onDone);

		if (result.isShutdown())
			connection.reportFailure(result, "socket");
		else
			connection.forwardTo(StreamPacketProtocol.createStream(owner, result));
	}
}
