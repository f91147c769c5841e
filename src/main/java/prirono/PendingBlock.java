package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;

/**
 * Associates a queued block with the connection tasks it has been handed to.
 * The first task is kept in {@link #head}, any further ones in
 * {@link #overflow}, each registered in the owner's map under its own nonce.
 */
public final class PendingBlock extends QueueItem implements ValueListener
{
    /**
     * Shared zero-length array that replaces a block's data once a reply arrives, so the bytes are
     * released but data stays non-null.
     */
    private static final byte[] EMPTY_DATA = new byte[0];

    final SplitBalancer owner;
    final int type;
    byte[] data;
    final int dataOffset;
    final int extra;

    /**
     * The first connection task registered with this block.
     */
    SplitConnectionTask head;

    int headId;

    /**
     * Additional connection tasks, created on demand.
     */
    HashMap overflow;

    @Override
    protected int getSize()
    {
        // Size is 31 bytes plus extra, so a ping block, built with extra -5, reports 26.
        return 31 + extra;
    }

    @Override
    protected void onRelease()
    {
        // Removes every nonce this block registered in the owner's map, so later replies no longer
        // find it.
        final HashMap map = owner.ownerMap;
        if (head != null)
        {
            map.remove(new Integer(headId));
            this.head = null;
        }
        if (overflow != null)
        {
            // The overflow keys are the nonces, so each one is removed from the owner's map.
            for (IIterator iter = overflow.iterator(); iter.hasNext2();)
            {
                map.remove((Integer) iter.next());
            }
            this.overflow = null;
        }
    }

    /**
     *
     * @param owner the owner of us
     * @param type the block type passed on to the connections
     * @param data the block data, or null for a ping block
     */
    PendingBlock(SplitBalancer owner, int type, byte[] data, int dataOffset, int extra)
    {
        this.owner = owner;
        this.type = type;
        this.data = data;
        this.dataOffset = dataOffset;
        this.extra = extra;
    }

    PendingBlock(SplitBalancer owner)
    {
        // A ping block has no data, type 0, offset 0 and extra -5.
        this(owner, 0, null, 0, -5);
    }

    void register(SplitConnectionTask conn)
    {
        // Every handover gets a fresh nonce, even when this block was handed to the same task
        // before.
        final int id = owner.nextNonce();
        final Integer key = new Integer(id);
        if (this.head == null)
        {
            this.head = conn;
            this.headId = id;
        }
        else
        {
            if (overflow == null)
            {
                overflow = new HashMap(10);
            }
            overflow.put(key, conn);
        }
        // The owner's map leads from the nonce back to this block, and the entry is made before
        // anything is sent.
        owner.ownerMap.put(key, this);
        if (data == null)
        {
            conn.state.sendPing(id);
        }
        else
        {
            conn.state.sendBlock(type, id, data, dataOffset, extra);
        }
    }

    @Override
    public void onValue(Integer value)
    {
        final SplitConnectionTask conn;
        // The head is cleared but headId is kept, so a repeated head nonce gives a null task and
        // completes the block.
        if (value.intValue() == headId)
        {
            conn = head;
            head = null;
        }
        else if (overflow == null)
        {
            // Without overflow, a nonce other than headId is ignored and the block is left
            // uncompleted.
            return;
        }
        else
        {
            conn = (SplitConnectionTask) overflow.remove(value);
        }
        // The block is passed on only to a task that is still running; otherwise it is completed.
        if ((conn != null) && (conn.isRunning()))
        {
            conn.forward(this);
        }
        else
        {
            super.complete();
        }
        // After the first reply the data is emptied but never set to null, so getName and
        // isExpired still treat this as a data block.
        if (data != null)
        {
            data = EMPTY_DATA;
        }
    }

    @Override
    public String getName()
    {
        return (data == null) ? "Ping block" : "Block(" + type + ')';
    }

    /**
     * {@inheritDoc}.
     *
     * <p>
     * Only ping blocks (without data) are expired.
     * </p>
     */
    @Override
    public boolean isExpired()
    {
        return (data == null);
    }
}
