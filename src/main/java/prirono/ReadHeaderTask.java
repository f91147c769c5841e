/*
 * Runs once the entity header parser stops and picks one of four continuations for the read
 * channel: report the failure, finish at once for an empty body, finish the message for a deferred
 * parse, or set up reading of the content.
 */
package prirono;

public class ReadHeaderTask implements Runnable
{
	final HttpReadChannel owner;

	@Override
	public void run()
	{
		if (!HttpReadChannel.getParser(owner).isDone())
		{
			Logger.logLevel("Reading entity header failed with status " + HttpReadChannel.getParser(owner).getStatusName(), 10, "httpstream");
			// The parser itself is passed on as the shutdown state, so its failure status travels
			// with it.
			HttpReadChannel.dispatchShutdownState(owner, (prirono.syncexec2.ShutdownState) HttpReadChannel.getParser(owner));
		}
		else if (HttpReadChannel.getParser(owner).isEmptyBody())
		{
			// Completed with 0 content length
			HttpReadChannel.deliver(owner, HttpReadChannel.getBody(owner));

			// Close immediately
			HttpReadChannel.getBody(owner).requestStop();
			// The body's stop is requested before the connection is released.
			HttpStream.release(HttpReadChannel.getConnection(owner));
		}
		else if (HttpReadChannel.getParser(owner).isDeferred())
		{
			HttpReadChannel.finishMessageOf(owner);
		}
		else
		{
			// Completed header parsing, start reading content
			HttpReadChannel.setContentLength(owner, HttpReadChannel.getParser(owner).getContentLength());
			// Binding happens only when the connection already has a read handler; otherwise only
			// the content length and the reading flag are set.
			HttpReadChannel.setReading(owner, true);

			// Resume reading
			if (HttpReadChannel.getConnection(owner).readHandler != null)
				HttpReadChannel.bindHandlerOf(owner, HttpReadChannel.getBody(owner), HttpReadChannel.getConnection(owner).readHandler);
		}
	}

	ReadHeaderTask(HttpReadChannel m)
	{
		owner = m;
	}
}
