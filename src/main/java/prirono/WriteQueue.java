/*
 * Buffers outgoing bytes in pending and pushes them to a ConnectionCallback in steps shaped by the
 * subclass. Writers obtain the buffer from getWriteBuffer, which also marks a reply as awaited.
 * pump then passes transform's output to the callback until nothing remains, nothing can be sent,
 * or the callback takes the whole buffer. reset clears the buffer fields and both flags but not
 * outBytes.
 */
package prirono;

import prirono.util.ByteSequence;
import prirono.util.ByteSpan;
import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Base helper for transmissions that are more elaborate than simple write buffers.
 */
public abstract class WriteQueue
{
    public final boolean pump(HasSource source) throws ChainedException
    {
        boolean rv;
        outBytes = 0;
        if(pending == null)
        {
            rv = true;
        }
        else
        {
            // Returns true when pending is gone or empty or the callback has taken it, and false
            // when it must wait for a callback or for more transformed data.
            goner:
            for(;;)
            {
                if(pending.isEmpty())
                {
                    rv = true;
                    break;
                }
                final ConnectionCallback connectionCallback = source.getSource();
                // Without a callback only out-of-band data can be handled; the base canTakeOob
                // refuses, so pump returns false.
                if(connectionCallback == null)
                {
                    if(canTakeOob((ByteSequence) pending))
                    {
                        final ByteSpan pending2 = transform(pending);
                        if(pending2 != null)
                        {
                            Assert.logAssertion(false, "Oops, there should have been OOB here");
                        }
                        rv = true;
                        break goner;
                    }
                    else
                    {
                        rv = false;
                        break goner;
                    }
                }
                final ByteSpan pending2 = transform(pending);
                // A null transform means nothing is ready to send yet.
                if(pending2 == null)
                {
                    rv = false;
                    break goner;
                }
                OctoBuffer buf;
                if(pending2 instanceof OctoBuffer)
                {
                    // A transform into a new array is sent as its own buffer, and the loop
                    // continues with pending.
                    if(pending2.toArray() != pending.toArray())
                    {
                        // Buffer has changed
                        connectionCallback.onConnect(pending2, true, (OctoBuffer) pending2);
                        continue goner;
                    }
                    else if(writeBuffer == pending && pending.isEmpty())
                    {
                        // The buffer itself is offered only when pending is still the write buffer
                        // and has been drained.
                        buf = (OctoBuffer) pending2;
                    }
                    else
                    {
                        buf = null;
                    }
                }
                else
                {
                    buf = null;
                }
                
                // The second argument is true when a reply is awaited and the data is already
                // wrapped or would fill the buffer; e.g. 400 bytes in a capacity of 1000 gives
                // 400*2+300 = 1100 > 1000.
                if(connectionCallback.onConnect(
                        pending2, 
                        awaitingReply && (wrapped || pending.length() * 2 + 300 > pending.capacity()), 
                        buf))
                {
                    if(buf != null)
                    {
                        reset();
                        rv = true;
                        break goner;
                    }
                    // After a partial hand-off the write buffer is dropped, so the next
                    // getWriteBuffer starts a fresh slice.
                    wrapped = true;
                    writeBuffer = null;
                }
                else
                {
                    if(buf != null)
                    {
                        Assert.logAssertion(pending.isEmpty());
                        rv = true;
                        break goner;
                    }
                }
            }
        }
        return rv;
    }

    protected WriteQueue(final int minWindow, final int maxWindow)
    {
        this.minWindow = minWindow;
        this.maxWindow = maxWindow;
    }

    public final void reset()
    {
        writeBuffer = null;
        pending = null;
        awaitingReply = false;
        wrapped = false;
    }

    public final int getBufferedSize()
    {
        return pending == null ? 0 : pending.length();
    }

    public final int nextChunkSize()
    {
        // Defaults to 200 when there is no pending data and no free room; e.g. a length of 1000 in
        // a capacity of 1024 gives 24, while outBytes above the length gives the difference.
        int retval = 200;
        if(pending != null)
        {
            final int wb = pending.length();
            if(outBytes > wb)
            {
                retval = outBytes - wb;
            }
            else
            {
                final int avail = pending.capacity() - wb;
                if(avail > 0)
                {
                    retval = avail;
                }
            }
        }
        return retval;
    }

    public abstract ByteSpan transform(final ByteSpan pending) throws ChainedException;

    public boolean canTakeOob(ByteSequence msg)
    {
        return false;
    }

    public abstract OctoBuffer wrap(OctoBuffer msg) throws OverlongPacketException;

    public abstract boolean processText(final OctoBuffer msg, String sendMethod);


    public boolean canWrap(OctoBuffer text, int len) throws OverlongPacketException
    {
        return false;
    }

    public final OctoBuffer getWriteBuffer()
    {
        if(writeBuffer == null)
        {
            // Existing pending data is replaced by sliceFrom(0) so the writer and pump share one
            // buffer; later calls return it until reset or pump clears it.
            OctoBuffer p = pending == null ? new OctoBuffer() : pending.sliceFrom(0);
            writeBuffer = p;
            pending = p;
            wrapped = false;
            awaitingReply = true;
        }
        return writeBuffer;
    }

    public final void writeWrapped(OctoBuffer text, DataReader source) throws OverlongPacketException
    {
        // The base canWrap refuses, so unless a subclass overrides it the data is only logged and
        // not appended.
        if(canWrap(text, source.length()))
        {
            text.append(source);
        }
        else
        {
            Logger.logObject(this + " cannot wrap messages correctly", 5, "socksys", this);
        }
    }

    public ByteSpan pending;
    public OctoBuffer writeBuffer;
    public boolean awaitingReply;
    public boolean wrapped;
    public int outBytes;

    /**
     * The window bounds are only stored here.
     */
    public final int minWindow;
    public final int maxWindow;
}
