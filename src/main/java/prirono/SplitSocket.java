package prirono;

import prirono.collect.util.HashMap;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.BufferEmptyException;
import prirono.util.ChainedException;
import prirono.util.CryptoRandom;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * One end of a split connection: a byte stream whose blocks the balancer spreads over several
 * pipes, one or more per route. The side that dialled opens further pipes when the other side
 * asks for them (the server side); the listening side only accepts them.
 */
public final class SplitSocket extends BufferedPacketSocket implements ConnectionHandler, HasSource
{
    // Wire form: handshakeA (after the 645 prefix) opens a pipe and handshakeB answers it; on the
    // pipes both ends then exchange the int-framed messages of SplitPipe.
    static final byte[] handshakeA = { 's', 'p', 'l', 't', '3', '/', 'A', '\n' };
    static final byte[] handshakeB = { 's', 'p', 'l', 't', '3', '/', 'B', '\n' };

    /** Listening-side sockets by the nonce that further pipes of theirs carry. */
    private static final HashMap byNonce = new HashMap();

    final SplitNode owner;
    final ServerSlot[] balancerAddrs;
    SplitPipe[] pipes = new SplitPipe[0];
    final SplitBalancer balancer;
    private final boolean accepting;
    private boolean serverSide;
    private boolean attached;
    private int nonce;

    /** Next stream sequence sent, and next one delivered. */
    private int sendSeq;
    private int recvSeq;
    /** Blocks that arrived ahead of recvSeq. */
    private final HashMap early = new HashMap();
    private final SendQueue received = new SendQueue();
    private ConnectionCallback source;

    SplitSocket(SyncTSComponent component, SplitNode owner, TransportFactory peer, ServerSlot[] slots,
            boolean accepting)
    {
        super(component, owner, peer);
        this.owner = owner;
        this.accepting = accepting;
        // Each socket keeps its own slots, since their counts and connectors are per socket.
        balancerAddrs = new ServerSlot[slots.length];
        for (int i = 0; i < slots.length; i++) {
            balancerAddrs[i] = new ServerSlot(slots[i].server);
            balancerAddrs[i].route = slots[i].route;
        }
        balancer = new SplitBalancer(this);
    }

    /** Trace point passed where a split socket or block is made. */
    static void fail()
    {
        Logger.logLevel("split3 step", 100, "split3");
    }

    boolean isServerSide()
    {
        return serverSide;
    }

    boolean isAttached()
    {
        return attached;
    }

    /** The index of this socket's slot for the server of the given slot. */
    private int indexOf(ServerSlot slot)
    {
        for (int i = 0; i < balancerAddrs.length; i++) {
            if (balancerAddrs[i].server == slot.server) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Listening side: a connection that came with a join message becomes a further pipe of the
     * socket its nonce names (the join message comes in the same write as the handshake); any
     * other connection starts this socket with its first pipe.
     */
    void attach(OctoBuffer buffer, ServerSlot slot, PacketBase connection)
    {
        int index = indexOf(slot);
        if (buffer == null) {
            buffer = new OctoBuffer(64);
        }
        try {
            if (buffer.size() >= 12) {
                int kind = buffer.readInt();
                if (kind == SplitPipe.JOIN) {
                    SplitSocket joined = (SplitSocket) byNonce.get(new Integer(buffer.readInt()));
                    int gen = buffer.readInt();
                    if (joined == null || !joined.isAlive()) {
                        connection.shutdown();
                    } else {
                        joined.balancer.adjustLink(gen, index);
                        joined.balancer.addPath(joined.balancerAddrs[index], gen, buffer, connection);
                    }
                    return;
                }
                buffer.pushInt(kind);
            }
        } catch (BufferEmptyException e) {
            connection.shutdown();
            return;
        }
        if (!accepting) {
            connection.shutdown();
            return;
        }
        do {
            nonce = CryptoRandom.nextInt(0x7FFFFFFF);
        } while (nonce == 0 || byNonce.containsKey(new Integer(nonce)));
        byNonce.put(new Integer(nonce), this);
        SplitPipe first = new SplitPipe(this, balancerAddrs[index], 0, buffer, connection);
        first.writeNonce(nonce);
        pipes = new SplitPipe[] { first };
        attached = true;
    }

    /** Dialling side: the connection that answered the handshake becomes the first pipe. */
    void connect(OctoBuffer buffer, ServerSlot slot, PacketBase connection, int mask)
    {
        serverSide = true;
        // The low mask bit says the first block (sequence 0) went out with the handshake.
        sendSeq = mask & 1;
        ServerSlot own = balancerAddrs[indexOf(slot)];
        own.active = true;
        pipes = new SplitPipe[] { new SplitPipe(this, own, 0, buffer, connection) };
        attached = true;
    }

    void startBalancing()
    {
        for (int i = 0; i < pipes.length; i++) {
            pipes[i].start();
        }
        balancer.start();
    }

    /** A nonce message from the listening side: further pipes are opened with this prefix. */
    void onNonce(int value)
    {
        OctoBuffer prefix = new OctoBuffer(handshakeA.length + 10);
        prefix.writeArray(handshakeA);
        prefix.writeInt(SplitPipe.JOIN);
        prefix.writeInt(value);
        prefix.pushShort(645);
        try {
            balancer.nonceBytes = prefix.readBytes(prefix.size());
        } catch (BufferEmptyException e) {
            closeWithReason(40104, "bad split3 nonce");
        }
    }

    /** A data block from a pipe; blocks are delivered once each, in stream order. */
    void onBlock(int seq, byte[] data)
    {
        if (seq - recvSeq < 0 || early.containsKey(new Integer(seq))) {
            return;
        }
        early.put(new Integer(seq), data);
        byte[] next;
        while ((next = (byte[]) early.remove(new Integer(recvSeq))) != null) {
            recvSeq++;
            OctoBuffer buf = new OctoBuffer(next);
            received.enqueue(buf, true, buf);
        }
        deliver();
    }

    /** A pipe has gone; the socket ends with its last pipe. */
    void removePipe(SplitPipe pipe)
    {
        int n = 0;
        SplitPipe[] rest = new SplitPipe[pipes.length];
        for (int i = 0; i < pipes.length; i++) {
            if (pipes[i] != pipe) {
                rest[n++] = pipes[i];
            }
        }
        if (n == pipes.length) {
            return;
        }
        SplitPipe[] copy = new SplitPipe[n];
        System.arraycopy(rest, 0, copy, 0, n);
        pipes = copy;
        if (n == 0 && isAlive()) {
            closeWithReason(40104, "last split3 pipe closed");
        }
    }

    private void deliver()
    {
        try {
            received.drain(this);
        } catch (ChainedException e) {
            onMessage(e.getMessage());
        }
    }

    @Override
    public void onAdd(ConnectionCallback callback)
    {
        source = callback;
        deliver();
    }

    @Override
    public void onRemove(ConnectionCallback callback)
    {
        if (source == callback) {
            source = null;
        }
    }

    @Override
    public int getMinSize()
    {
        // The block message's kind, id, sequence and length.
        return 16;
    }

    @Override
    public ConnectionCallback getSource()
    {
        return source;
    }

    @Override
    public boolean send(DataReader data, boolean flush, OctoBuffer buffer)
    {
        if (!isAlive()) {
            return false;
        }
        OctoBuffer payload = buffer != null ? buffer : data.readSlice(0);
        byte[] bytes;
        try {
            bytes = payload.readBytes(payload.size());
        } catch (BufferEmptyException e) {
            return false;
        }
        // The block type carries the stream sequence.
        PendingBlock block = new PendingBlock(balancer, sendSeq++, bytes, 0, bytes.length);
        block.queue = balancer;
        // Indexes from 2^30 keep data blocks apart from the balancer's own pings.
        block.index = 0x40000000 + (sendSeq & 0x3FFFFFFF);
        balancer.reschedule(block);
        return true;
    }

    @Override
    public boolean isWritable()
    {
        // Room while fewer than ten blocks wait for a pipe.
        return isAlive() && balancer.pendingCount() < 10;
    }

    @Override
    public Object get(int what, Object param)
    {
        // A split socket has no options of its own, so the caller's default stands.
        return param;
    }

    @Override
    public int getMaxCount()
    {
        return 10;
    }

    @Override
    public int getPendingCount()
    {
        return Math.max(0, balancer.pendingCount());
    }

    @Override
    public void reject(String reason)
    {
        onMessage(reason);
    }

    @Override
    public void onMessage(String reason)
    {
        Logger.logLevel(this + " shuts down: " + reason, 15, "split3");
        closeWithReason(40104, reason);
    }

    @Override
    protected void onPrepare()
    {
        if (nonce != 0) {
            byNonce.remove(new Integer(nonce));
        }
        balancer.requestStop();
        super.onPrepare();
    }

    @Override
    public String toString()
    {
        return "split socket " + localEnd + " <-> " + remoteEnd;
    }
}
