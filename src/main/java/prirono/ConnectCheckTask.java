package prirono;

public class ConnectCheckTask implements Runnable {
	final ConnectJob owner;
	/**
	 * Does nothing if the job is done. Otherwise it fails with 40001 while the link is still
	 * unfinished, or runs the connect once the link is done.
	 */
	public void run()  {
		if(!owner.isDone()) {
			if(!ConnectJob.getLink(owner).isDone())
				ConnectJob.failWithCode(owner, 40001);
			else
				ConnectJob.runConnect(owner);
		}
	}

	ConnectCheckTask(ConnectJob owner1) {
		this.owner = owner1;
	}
}
