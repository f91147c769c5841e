/*
 * Socket base that keeps a queue of Provider objects and sends their buffers on the owning
 * component while the socket stays alive and writable. addListener enqueues a provider and, when
 * it makes the queue non-empty and no drain is running, either schedules drainTask on the
 * component or calls onIdle if the socket cannot write yet. drainQueue takes providers from the
 * head, sends each non-null buffer and re-queues the provider. The draining flag is shared by both
 * methods and by setDraining, and it keeps a second drain from being scheduled.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;
import prirono.util.TaskSink;

public abstract class BufferedPacketSocket
    extends ReadHandlerSocket
    implements ManagedSocket
{
    private final CircularArrayList queue = new CircularArrayList();
    private boolean draining;
    protected final Runnable drainTask;

    protected TaskSink sink;

    protected BufferedPacketSocket(
        SyncTSComponent owner,
        TransportFactory flagsOnly,
        TransportFactory thisConnection)
    {
        super(owner, flagsOnly, thisConnection);
        drainTask = new ResetTask(this);
    }

    protected final void drainQueue()
    {
        // The prior flag is saved and restored so that draining stays true while addListener
        // re-queues providers from inside the loop, and that call then never schedules another
        // drain.
        final boolean backupDrainState = draining;
        draining = true;
        while (isAlive() && !queue.isEmpty()) {
            // When the socket stops being writable, the remaining providers stay queued and onIdle
            // is told.
            if (!isWritable()) {
                draining = backupDrainState;
                onIdle();
                return;
            }
            final Provider up = (Provider) queue.removeFirst();
            final OctoBuffer part = up.get();
            // A provider that yields null has already been removed and is not re-added, so it
            // leaves the rotation for good.
            if (part == null) continue;
            if (isShutdown()) return;
            send((DataReader) part, true, part);
            // Re-adding the provider after its buffer is sent puts it at the tail, so providers
            // that keep producing data take turns round-robin until each returns null.
            addListener(up);
        }
        draining = backupDrainState;
    }

    public final void addListener(final Provider b)
    {
        if (isAlive()) {
            queue.add(b);
            // Only the add that turns an empty queue into a one-element queue starts a drain;
            // later adds are picked up by the pending or running loop.
            if (queue.size() == 1 && !draining) {
                if (isWritable()) {
                    draining = true;
                    component.scheduleMT(drainTask);
                }
                else {
                    onIdle();
                }
            }
        }
    }

    public final void removeListener(final Provider b)
    {
        queue.remove(b);
    }

    public final void post2(final Runnable r)
    {
        if (sink != null) sink.post(r);
    }


    public boolean attach(final SyncTSComponent s, final EventListener c)
    {
        final boolean ret;
        if (this instanceof ConnectionHandler) {
            ret = TunnelSession.attachTo((ConnectionHandler) this, s, c);
        }
        else {
            Logger.logLevel(getClass() + " is not a PacketSocket, so it cannot move!", 5, "socksys");
            close(40025);
            ret = false;
        }
        return ret;
    }

    public boolean isHandled()
    {
        return readHandler != null;
    }

    static void setDraining(BufferedPacketSocket p0, boolean p1)
    {
        p0.draining = p1;
    }


    protected void onIdle()
    {
    }






}
