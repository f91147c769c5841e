package prirono;

/** Removes a session from its stream listener and releases it.
 */
public class RemoveStreamTask implements Runnable {
	final StreamListener owner;
	private final AbstractStreamFactory key;

	/** {@inheritDoc} */
	@Override
	public void run() {
		// Remove the reference.
		OctostreamSocket session = (OctostreamSocket)owner.sessions.remove(key);
		// An absent key is allowed. The shutdown check is scheduled in both cases.
		if (session != null)
			session.release();

		StreamListener.scheduleShutdownCheck(owner);

	}

	/** Constructor.
	 * @param owner the owner stream.
	 * @param key the source session factory to use as the key.
	 */
	RemoveStreamTask(StreamListener owner, AbstractStreamFactory key) {
		this.owner = owner;
		this.key = key;
	}
}
