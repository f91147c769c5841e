package prirono;

import prirono.syncexec2.BufferedComponent;
import prirono.util.ChainedException;
import prirono.util.xml.XmlParser;

public class ReadDataTask implements Runnable
{
	final ReceiveDataTask owner;

	private final TaskHolder job;

	/**
	 * Try to feed the data we have to the parser
	 */
	@Override
	public void run()
	{
		// Each attempt parses the whole buffer collected so far.
		if (HandshakeSocket.isDebugEnabled())
		{
			HandshakeSocket.logDebugFor(ReceiveDataTask.getOwner(owner), "Now read " + job.handle.getBufferSource().size() + " bytes");
		}
		try
		{
			// checkPending runs only after a complete parse.
			HandshakeSocket.setXmlNode(ReceiveDataTask.getOwner(owner), XmlParser.parse(job.handle.getBufferSource().copy()));
			HandshakeSocket.checkPending(ReceiveDataTask.getOwner(owner), 40001);
		}
		catch (ChainedException ignore)
		{

			// This is because we have more data coming
			if (HandshakeSocket.isDebugEnabled())
				HandshakeSocket.logDebugFor(ReceiveDataTask.getOwner(owner), "Exception caught - we assume that this is because we have more reading to do.");

			// We need more data to parse this
			job.handle = new BufferedComponent(HandshakeSocket.getParentOf(ReceiveDataTask.getOwner(owner)), job.handle.getBufferSource(), 1, 9999);
			// The new component wraps the same buffer, so bytes already read are kept while more
			// arrive. Then this task runs again.
			HandshakeSocket.executeTask(ReceiveDataTask.getOwner(owner), job.handle, job.task);
		}
	}

	ReadDataTask(ReceiveDataTask nr, TaskHolder nt)
	{
		owner = nr;
		job = nt;
	}
}
