package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A queue of buffers and readers waiting to be sent out over a 
 * ManagedSocket. 
 */

public final class PendingQueue {
    /**
     * Every entry is either an OctoBuffer, or a null immediately followed by the DataReader it
     * marks.
     */
    private final CircularArrayList queue = new CircularArrayList();
    
    /** Unless copy_sender is set, the copy is taken from the sender with 
     * copyUpTo(20). If there is a copy, it is added to the queue. Otherwise 
     * the sender is added along with a preceding null entry that marks it 
     * as a reader. Returns copy_sender. */
    public boolean enqueue(DataReader sender, boolean copy_sender, OctoBuffer copy)
    {
        // When copy_sender is set, the caller's copy is used as given. If that copy is null, the
        // sender is queued as a reader.
        if(!copy_sender)
            copy = sender.copyUpTo(20);
        if(copy != null) {
            queue.addLast(copy);
        } else {
            queue.addLast(null);
            queue.addLast(sender);
        }
        return copy_sender;
    }

    /** Send all queued entries to the given socket. If clean_exit is true, 
     * return false as soon as the socket is not writable; calling again 
     * later continues. Returns true once all pending data has been sent 
     * to the socket. */
    
    public boolean flushTo(ManagedSocket pendingSocket, boolean clean_exit)
    {
        while(!queue.isEmpty()) {
            // Writability is checked before each entry. An entry already dequeued is always sent
            // in full, so a null marker is never split from its reader.
            if(clean_exit && !pendingSocket.isWritable()) {
                return false;
            }
            OctoBuffer aBuffer = (OctoBuffer)queue.removeFirst();  
            if(aBuffer != null) {
                pendingSocket.send(aBuffer, true, aBuffer);
            } else {
                // A null entry is followed by a reader
                pendingSocket.send((DataReader)queue.removeFirst(), true, null);
            }
        }
        return true;
    }

    /** Return true if there are no more buffers in the queue. */
    
    public boolean isEmpty()
    {
        return queue.isEmpty();
    }
    
    /** Transfer all contents of this queue to the target queue. */
    
    public void moveTo(PendingQueue targetQueue)
    {
        // Entries go after the target's existing ones in the same order, so null/reader pairs stay
        // adjacent.
        targetQueue.queue.appendList(queue);
        queue.clear();
    }
    
    /** Return the number of entries queued. */
    
    public int size()
    {
        return queue.size();
    }
    
    /** Clear the entire queue. */
    
    public void clear()
    {
        queue.clear();
    }
}
