/*
 * FIFO of outgoing data that drains into a ConnectionCallback. Each entry is either a buffer or a
 * null marker followed by the span it stands for, and deliverNext consumes one whole entry per
 * call. drain keeps delivering while a source is available; nonEmpty guards against re-entry, so a
 * nested drain only reports whether the buffer is empty.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.util.ByteSpan;
import prirono.util.ChainedException;
import prirono.util.OctoBuffer;

public final class SendQueue
{
	private       boolean				nonEmpty	;
	private final CircularArrayList		buffer		=new CircularArrayList();
	
	public boolean drain(final HasSource hasSource) throws ChainedException
	{
		boolean drained=false;
		
		if(nonEmpty) drained=buffer.isEmpty();
		else
		try
		{
			nonEmpty=true;
			while(!buffer.isEmpty())
			{
				final ConnectionCallback source=hasSource.getSource();
				// No source yet: stop with false and leave the rest queued.
				if(source==null) return drained;
				deliverNext(source);
			}
			drained=true;
		}
		finally{nonEmpty=false;}
		return drained;
	}
	public void moveTo(final SendQueue other) { other.buffer.appendList(buffer);	buffer.clear(); }
	public boolean deliverNext(final ConnectionCallback target) throws ChainedException
	{
		final boolean success;
		if(isEmpty()) success=false;
		else
		{
			final OctoBuffer opt=(OctoBuffer)buffer.removeFirst();
			if(opt!=null) target.onConnect(opt,true,opt);
			else
			{
				// a null entry is followed by the span it stands for
				final ByteSpan span=(ByteSpan)buffer.removeFirst();
				target.onConnect(span,true,null);
			}
			success=true;
		}
		return success;
	}
	public boolean enqueue(final ByteSpan span,final boolean copied,final OctoBuffer copy)
	{
		OctoBuffer result=copy;
		// An uncopied span is sliced from offset 20; if that gives null, the span itself is queued
		// behind a null marker.
		if(!copied) result=span.sliceFrom(20);
		if(result!=null) buffer.add(result);
		else { buffer.add(null); buffer.add(span); }
		return copied;
	}
	public boolean isEmpty() { return buffer.isEmpty(); }
	public void clear() { buffer.clear(); }
	public int size() { return buffer.size(); }
	public void appendTo(final SendQueue other) { other.buffer.appendCollection(buffer); buffer.clear(); }
}
