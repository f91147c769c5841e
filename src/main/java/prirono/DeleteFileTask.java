package prirono;

import prirono.syncexec2.Action;

public class DeleteFileTask implements Action
{
	final NormalLogInstance owner;

	@Override
	public void run()
	{
		// Logging is disabled before the file is touched.
		NormalLogInstance.getEnabledFlag(owner).getAndSet(false);

		// The file is deleted only when the output mask (set under settingsMonitor) is nonzero.
		if (owner.outputs.timer.get() != 0L)
		{
			NormalLogInstance.getErrorLogFile(owner).delete();
		}
	}

	DeleteFileTask(NormalLogInstance _outer)
	{
		owner = _outer;
	}
}
