/*
 * Continuation for an HTTP stream reader's buffered read: an unfinished read is passed back as an
 * event, and a finished one is parsed as a header.
 */
package prirono;

import prirono.syncexec2.BufferedComponent;

public class StreamCompleteTask implements Runnable
{
	final HttpStreamReader owner;

	private final BufferedComponent result;

	StreamCompleteTask(HttpStreamReader h, BufferedComponent rc1)
	{
		owner = h;
		result = rc1;
	}

	@Override
	public void run()
	{
		if (!result.isDone())
		{
			HttpStreamReader.handleEventFor(owner, result);
		}
		else if (!HttpStreamReader.readHeaderFrom(owner, result.getBufferSource()))
		{
			// Both outcomes end the reader: a failed header parse uses code 40104, a successful
			// one 40001.
			HttpStreamReader.shutdownReader(owner, 40104);
		}
		else
		{
			HttpStreamReader.shutdownReader(owner, 40001);
		}
	}
}
