package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.ChainedException;

public final class TimedSession extends Address
{
	final long deadline;
	/** The target this redirect was received for; set when it is cached. */
	Address previousTarget;
	
	TimedSession(final SyncTSComponent context,final HttpResponseHeader response) throws ChainedException
	{
		super(response.getHeader(HeaderName.LOCATION));
		// The deadline is the earlier of 7,200,000 past the source clock and the cache expiry from
		// the response.
		final long timeout=7200000L,deadline=context.getSourceTime()+timeout;
		final long expireTime=HttpMisc.cacheExpiry(context,response);
		this.deadline=Math.min(deadline,expireTime);
	}
}
