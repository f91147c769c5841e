/*
 * Task source that walks a ServerSlot array, skipping slots without a route, and opens a
 * connection for each remaining slot through its server's route with the shared context and
 * buffer.
 */
package prirono;

/**
*   Convenience class for scanning entries[] for valid
*   entries.
**/
public class ConnectionIterator implements prirono.syncexec2.TaskSource
{
    /**
     * Skips route-less slots. next assumes peek ran first, so that index points at a valid slot.
     */
    public Object peek()
    { while (index<entries.length && entries[index].route==null) index++;
      return (index>=entries.length) ? null : entries[index];
    }
    
    public prirono.syncexec2.Listener next()
    { final ServerSlot current= entries[index++];
      return current.server.route.openWith(context, current.route, buffer);
    }
    

    ConnectionIterator(SplitNode owner, ServerSlot[] entries, NetContext context, prirono.util.OctoBuffer buffer)
    {
        this.owner = owner;
        this.entries = entries;
        this.context= context;
        this.buffer= buffer;
        index= 0;
    }


    final SplitNode owner;
    private final ServerSlot[] entries;
    private final NetContext context;
    private final prirono.util.OctoBuffer buffer;
    int index;
}
