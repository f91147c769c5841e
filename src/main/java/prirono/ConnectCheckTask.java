package prirono;

public class ConnectCheckTask implements Runnable {
	final ConnectJob owner;
	/**
	 * Does nothing if the job is done. Otherwise it finishes with 40001 while the link is still
	 * up, or runs the connect again once the link has shut down.
	 */
	public void run()  {
		if(!owner.isDone()) {
			if(!ConnectJob.getLink(owner).isShutdown())
				ConnectJob.failWithCode(owner, 40001);
			else
				ConnectJob.runConnect(owner);
		}
	}

	ConnectCheckTask(ConnectJob owner1) {
		this.owner = owner1;
	}
}
