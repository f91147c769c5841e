/*
 * Reorders incoming data packets by sequence number in a tree map so they can be read in order.
 * baseSequence is the oldest unread packet and nextSequence the first missing one; packets between
 * them are readable through takeNext. endSequence is -1 while the window is open; tryClose sets it
 * to baseSequence, and the window then lingers, refusing new data. Counters on settings.target are
 * updated whenever it is set.
 */
package prirono;

import prirono.collect.util.Comparators;
import prirono.collect.util.RedBlackTreeMap;

public final class ReceiveWindow
{
    ReceiveWindow(String hl, long key, MessageFlags paramMsgFlags, ConnectionConfig mcf)
    {
        this.baseSequence = key;
        this.nextSequence = baseSequence;
        this.label = hl;
        this.settings = paramMsgFlags;
        this.window = mcf;
    }

    boolean tryClose()
    {
        // Close is refused while any packet is unread.
        if(!packets.isEmpty())
        {
            if(settings.compressed)
                Logger.logLevel("" + label + ": Shutdown on linger because user did not read all data" , 15, "rpack");
            return false;
        }
        else
        {
            endSequence = baseSequence;
            packets.clear();
            if(settings.target != null)
                settings.target.dgramsBuffer.scheduleAt(0L);
            return true;
        }                
    }

    boolean isDrained()
    {
        if(!finReceived)
            return false;
        if(packets.isEmpty())
            return true;
        // Drained when FIN was seen and every buffered packet up to the highest key is contiguous,
        // e.g. a last key of 7 with nextSequence 8.
        return nextSequence == ((Long) packets.lastKey()).longValue() + 1L;
    }

    int onPacket(DataPacket packet)
    {
        int errorCode = 10000;

        if(!packet.hasData)
            return errorCode;

        // Return codes: 10000 for no data, a new packet or a harmless linger packet; -1 for a
        // duplicate; 40120 for future data during linger. FIN is remembered even from a duplicate.
        if(endSequence == -1L)
        {
            // not lingering after close yet
            finReceived |= packet.fin;
            boolean isAdded = false;
            // Anything below nextSequence was already in order and counts as a duplicate; a key
            // already stored also fails put and is counted the same way.
            if(packet.seq >= nextSequence) 
            {
                final DataPacket2 dp2 = new DataPacket2(packet.syn, packet.content, packet.offset, packet.payloadLength , packet.fin);
                dp2.checkValid();
                isAdded = packets.put(new Long(packet.seq), dp2) == null;

                if(isAdded)
                {
                    bufferedBytes += packet.payloadLength;
                    if(settings.target != null)
                    {
                        settings.target.dgramsOk.scheduleEvery(1L);
                        settings.target.dgramsBuffer.scheduleAt(packets.size());
                    }
                }
            }
            if(!isAdded)
            {
                if(settings.ordered)
                    Logger.logLevel("" + label + ": Received duplicate packet with sequence number " + packet.seq, 15, "rpack");
                if(settings.target != null)
                    settings.target.dgramsDuplicated.scheduleEvery(1L);
            }

            boolean canRead = false;
            // Advances past every contiguous stored sequence; e.g. with base 5, next 5 and packets
            // 6 and 7 stored, packet 5 moves next to 8.
            while(packets.get(new Long(nextSequence)) != null)
            {
                nextSequence++;
                canRead = true;
            }
            if(settings.target != null)
            {
                long readLen = nextSequence - baseSequence;
                // Counts packets stored beyond the first gap: with 5, 6, 7 and 9 buffered from
                // base 5, this gives 4 − 3 = 1.
                long dropCount = packets.size() - readLen;
                settings.target.dgramsUndeliverable.scheduleAt(dropCount);
            }

            if(canRead && settings.encrypted)
            {
                Logger.logLevel("" + label + ": User can now read up to but not including packet " + nextSequence, 15, "rpack");
                
            }

            return isAdded ? 10000 : -1;
        }
        else
        {                
            // During linger, an empty FIN at endSequence is accepted and moves nextSequence past
            // it once; older data is ignored.
            final boolean isDummy = packet.seq == endSequence && (packet.content == null || packet.content.length == 0) && packet.fin;

            if(isDummy)
            {
                if(nextSequence == endSequence)
                    nextSequence++;
            }
            else if(packet.seq >= endSequence)
            {
                if(settings.compressed)
                    Logger.logLevel("" + label + ": Shutdown after linger because we received future data", 15, "rpack");
                errorCode = 40120; // We are in linger close
            }
        }

        return errorCode;
    }

    int getBufferedBytes()
    {
        return bufferedBytes;
    }

    DataPacket2 takeNext()
    {
        // Removes the next in-order packet, or returns null when nothing
        // is readable or the window is lingering after close.

        DataPacket2 retval;

        if(baseSequence == nextSequence || endSequence != -1L)
        {
            retval = null;
        }
        else
        {
            Long firstKey = (Long) packets.getFirstKey();
            // The guard ensures packets exist from base to next, so the lowest stored key must
            // equal baseSequence.
            Assert.checkAssertion(firstKey.longValue() == baseSequence);
            baseSequence++;
            retval = (DataPacket2) packets.remove(firstKey);
            // bufferedBytes was raised by payloadLength on insert and is lowered by the packet's
            // length here.
            bufferedBytes = bufferedBytes - retval.length;
            if(settings.target != null)
                settings.target.dgramsBuffer.scheduleAt(packets.size());
        }
        return retval;
    }

    long getWindowEnd()
    {
        // E.g. base 100 with maxOutstandingReceiver 32 gives 132.
        return baseSequence + window.maxOutstandingReceiver;
    }

    boolean hasPacket(final Long sequenceNumber)
    {
        return packets.containsKey(sequenceNumber);
    }

    boolean hasReadable()
    {
        // Same condition under which takeNext returns a packet.
        return baseSequence < nextSequence && endSequence == -1L;
    }

    long getNextSequence()
    {
        return nextSequence;
    }

    private int bufferedBytes;
    private final RedBlackTreeMap packets = new RedBlackTreeMap(Comparators.LONG);
    private long endSequence = -1L;
    private boolean finReceived = false;
    private long baseSequence;
    private long nextSequence;
    private String label;
    private MessageFlags settings;
    private ConnectionConfig window;
}
