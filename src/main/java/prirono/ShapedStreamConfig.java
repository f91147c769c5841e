/*
 * Bandwidth shaping settings: priority, reserved, window, block time and an optional id. applyTo
 * exports them as string attributes, and equals and the precomputed hash use every field except
 * window.
 */
package prirono;

import prirono.collect.util.BaseMap;

public final class ShapedStreamConfig
extends ShaperFactory implements BindingOwner
{
	final int				priority		;
	final int				reserved		;
	final int				window			;
	final int				blockTime		;
	final String			shapeId			;
	final int				hash			;
	private static long		uniqueCounter	;
	private static final Monitor	counterLock	=Monitor.create("ShapedStreamConfig unique");

	@Override public Quota createReader(Lifecycle lt)
	{
		Assert.checkAssertion(false,"TODO");
		final ComponentFactory3 cf3=null,cf3X=cf3;
		final ComponentHandle h=cf3X.create(lt.getComponent(),new AddressEntry(uniqueName(shapeId),new ResourceSettings("bw",reserved,priority,window),1000));
		final int rateScaled=Math.max(1,(int)(h.getRate()/8000L));
		h.getHub().add(new OwnerBinding(this));
		final FlowWindow shaper=new FlowWindow(rateScaled,blockTime*rateScaled,blockTime);
		h.attach(new RateUpdateTask(this,lt,shaper,h));
		return shaper;
	}
	
	@Override public void applyTo(final BaseMap attributes)
	{
		// window is not exported; only block time, priority, reserved and a non-null id are.
		attributes.put("blocktime",""+blockTime);
		attributes.put("prio",""+priority);
		attributes.put("reserved",""+reserved);
		if(shapeId!=null) attributes.put("id",shapeId);
	}
	ShapedStreamConfig(final int priority,final int reserved,final int maxRate,final int blockTime,final String shapeId)
	{
		this.priority	=priority;
		this.reserved	=reserved;
		this.window		=maxRate ;
		this.blockTime	=blockTime;
		// Interning lets equals compare ids by reference, since two configs built from equal id
		// strings share one instance.
		this.shapeId	=shapeId==null?null:shapeId.intern();
		// Computed once because every field is final; leaving window out matches equals.
		hash=(shapeId==null?0:shapeId.hashCode())+((((blockTime^0x3ADE68B1)<<2   ) +(
					  (reserved^0x075BCD15)<<1    ))+ priority); // maxRate is not part of the hash
	}

	private static String uniqueName(final String id)
	{
		synchronized(counterLock)
		{
			// Falls back to "shaped" when no id is given, so a null id with the counter at 3 gives
			// "shaped:3"; the lock keeps concurrent callers from sharing a counter value.
			final StringBuilder name	=new StringBuilder(id==null?"shaped":id).append(":");
			final String result	=name.append(uniqueCounter++).toString();
			return result;
		}
	}
	@Override public boolean equals(final Object rhs)
	{
		boolean result=false;
		if(rhs instanceof ShapedStreamConfig)
		{
			final ShapedStreamConfig config=(ShapedStreamConfig)rhs;
			result=priority==config.priority&&reserved==config.reserved&&blockTime==config.blockTime&&shapeId==config.shapeId;
		}
		return result;
	}
	@Override public int hashCode() { return hash; }
}
