package prirono;

import prirono.syncexec2.Signal;

public class ListenHandle implements Signal
{
	final NormalLogInstance owner;

	@Override
	public void fire()
	{
		// No server output runs: the log's rate limiter flag is cleared.
		NormalLogInstance.getRateLimiter(owner).getAndSet(false);
	}

	ListenHandle(NormalLogInstance _outer)
	{
		owner = _outer;
	}
}
