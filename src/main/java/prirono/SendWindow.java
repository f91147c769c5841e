/*
 * Sender side of a sequenced packet stream. Segments queued by queueSegment wait in buffer,
 * fillOutgoing picks what the next outgoing packet carries, and processAck applies the remote's
 * acknowledgements, resend requests, limits and credit. Buffer index 0 always holds sequence
 * ackedSeq; entries below index sentSeq - ackedSeq have been sent, and the rest await their first
 * transmission. reset must run before connect or any queued segment, because it sets every
 * sequence counter.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.PooledLinkedList;
import prirono.util.ArraySort;
import prirono.util.MathUtils;

public final class SendWindow {
    /**
     * Sequence of the oldest buffered entry; everything below it is acknowledged and removed.
     */
    private long ackedSeq;
    /**
     * Next sequence to be sent for the first time.
     */
    private long sentSeq;
    /**
     * Sequence limit advertised by the remote; new data goes out only below it.
     */
    private long remoteMax;
    private long peerAck;
    /**
     * Last counter byte received from the remote, used to compute credit increments.
     */
    private byte windowScale;
    private long baseSeq;
    private final CircularArrayList buffer;
    private boolean finReceived;
    private boolean synSent;
    /**
     * Last ping received, echoed back as pong on outgoing packets.
     */
    private byte lastFlags;
    /**
     * Credit for outgoing packets: each counted send costs one, and processAck adds to it.
     */
    private int pendingWindow;
    private boolean resendRequested;
    private final PooledLinkedList resendQueue;
    private ThrottleController sink;
    private MessageFlags connInfo;
    private ConnectionConfig limits;
    private TimeSource3 clock;

    /**
     * True once the closing segment is queued and every buffered entry has been acknowledged.
     */
    public boolean isClosing() {
        return this.finReceived && !this.hasBuffered();
    }

    /**
     * Returns true when the packet's limits and credit were applied or its resend request was
     * already satisfied. Returns false on a protocol error or a request for an unsent sequence.
     */
    boolean processAck(DataPacket packet) {
        boolean result = false;
        // A remote opening flag before our own opening makes us queue an empty segment, which
        // queueSegment turns into our opening one.
        if (packet.syn && !synSent) {
            queueSegment(new DataPacket2(false, ArraySort.EMPTY_BYTES, 0, 0, false));
        }
        if (packet.maxAckPending > this.peerAck && packet.maxAckPending <= this.sentSeq) {
            this.peerAck = packet.maxAckPending;
            // Index of the entry for sequence peerAck - 1. With ackedSeq 10 and peerAck 13 the
            // offset is 2, the entry for 12.
            final long offset = this.peerAck - 1L - this.ackedSeq;
            if (offset >= 0L && offset < this.buffer.size()) {
                final SendStateCopier entry = (SendStateCopier) this.buffer.get((int) offset);
                // Only first transmissions carry a positive timestamp: retransmitted entries hold
                // -1 and unsent ones hold 0, so they give no sample. Negative or int-overflowing
                // samples are also dropped.
                if (entry.timestamp > 0L) {
                    final long rtt = this.clock.now() - entry.timestamp;
                    if (rtt >= 0L && rtt <= 2147483647L) {
                        this.sink.setLimit((int) rtt);
                    }
                }
            }
        }
        if (packet.ack > this.ackedSeq && packet.ack <= this.sentSeq) {
            // Drops acknowledged entries from the front. With ackedSeq 10, sentSeq 15 and ack 13,
            // three entries go and two stay outstanding.
            final int acked = (int) (packet.ack - this.ackedSeq);
            this.buffer.removeFirstN(acked);
            this.ackedSeq = packet.ack;
            if (this.connInfo.target != null) {
                this.connInfo.target.dgramsOutstanding.scheduleAt(this.sentSeq - this.ackedSeq);
            }
        }
        // A peerAck behind ackedSeq is treated as a protocol error, and nothing else in the packet
        // is applied.
        if (this.peerAck >= this.ackedSeq) {
            if (packet.hasRequest) {
                // Both early returns skip the remoteMax, ping and credit updates below. A request
                // for an unsent sequence returns false; one below ackedSeq returns true.
                if (packet.requestId >= this.sentSeq) {
                    if (this.connInfo.compressed) {
                        Logger.log((Object) (this.connInfo.label + ": Remote requested " + packet.requestId + " but we only told remote about " + this.sentSeq), 138, "rpack");
                    }
                    return result;
                }
                if (packet.requestId < this.ackedSeq) {
                    if (this.connInfo.compressed) {
                        Logger.log((Object) (this.connInfo.label + ": Remote requested " + packet.requestId + " which seems to be already acked. This is rather normal. Earliest packet we have is " + this.ackedSeq), 15, "rpack");
                    }
                    return true;
                }
                // Stored with the ping so the retransmission can echo it as pong.
                this.resendQueue.add(new ValuePair(packet.requestId, packet.ping, null));
            }
            if (packet.max > this.baseSeq) {
                this.remoteMax = packet.max;
            }
            this.lastFlags = packet.ping;
            // Window credit grows by the distance between the previous and new counter values. A
            // jump above 50 counts as 1, and the total is capped at limits.remoteSendMax.
            int delta = MathUtils.unsignedDifference(this.windowScale, packet.extraCounter);
            this.windowScale = packet.extraCounter;
            if (delta > 50) {
                delta = 1;
            }
            this.pendingWindow += delta;
            if (this.pendingWindow > this.limits.remoteSendMax) {
                this.pendingWindow = this.limits.remoteSendMax;
            }
            result = true;
            return result;
        }
        if (this.connInfo.compressed) {
            Logger.log((Object) (this.connInfo.label + ": Protocol error. remoteMax: " + this.peerAck + ". sendBufferFirst:" + this.ackedSeq), 138, "rpack");
        }
        return result;
    }

    /**
     * Fills packet with the next thing to transmit, in priority order: a requested resend, then a
     * first transmission, then a repeat of the last sent packet. Returns true only when a unit of
     * credit was spent.
     */
    boolean fillOutgoing(final DataPacket packet) {
        boolean result;
        trySend:
        {
            if (this.pendingWindow <= 0) {
                break trySend;
            }
            // The resend flag is consumed here even when nothing ends up being sent.
            final boolean resendRequested = this.resendRequested;
            this.resendRequested = false;
            while (true) {
                nothingToSend:
                {
                    // explicit resend requests from the remote side come first
                    while (!this.resendQueue.isEmpty()) {
                        // Requests for sequences no longer buffered are discarded, and the next
                        // request is tried.
                        final ValuePair request = (ValuePair) this.resendQueue.removeFirst();
                        final long offset = request.value - this.ackedSeq;
                        if (offset >= 0L && offset < this.buffer.size()) {
                            packet.pong = request.tag;
                            packet.seq = request.value;
                            packet.retransmit = true;
                            final SendStateCopier entry = (SendStateCopier) this.buffer.get((int) offset);
                            SendStateCopier.applyTo(entry, packet, this.limits);
                            entry.timestamp = -1L;
                            --this.pendingWindow;
                            if (this.connInfo.target != null) {
                                this.connInfo.target.retransmit.scheduleEvery(1L);
                            }
                            result = true;
                            return result;
                        }
                    }
                    final int unsent = (int) (this.buffer.size() - (this.sentSeq - this.ackedSeq));
                    Assert.isTrue(unsent >= 0);
                    // New data may go out only below both the remote's limit and ackedSeq +
                    // maxOutstandingSender.
                    final long min = Math.min(this.remoteMax, this.ackedSeq + this.limits.maxOutstandingSender);
                    if (unsent <= 0 || this.sentSeq >= min) {
                        // When nothing new may go out, a pending resend request repeats the last
                        // sent packet, but only while peerAck shows it unconfirmed.
                        if (!resendRequested || this.peerAck >= this.sentSeq || this.buffer.isEmpty()) {
                            break nothingToSend;
                        }
                        if (this.connInfo.compressed) {
                            Logger.log((Object) (this.connInfo.label + ": Resend latest packet because of rtt"), 15, "rpack");
                        }
                        packet.pong = this.lastFlags;
                        packet.seq = this.sentSeq - 1L;
                        packet.retransmit = true;
                        final int index = (int) (this.sentSeq - this.ackedSeq) - 1;
                        final SendStateCopier entry = (SendStateCopier) this.buffer.get(index);
                        entry.timestamp = -1L;
                        SendStateCopier.applyTo(entry, packet, this.limits);
                        --this.pendingWindow;
                        if (this.connInfo.target != null) {
                            this.connInfo.target.retransmit.scheduleEvery(1L);
                        }
                    } else {
                        // Until peerAck passes baseSeq only one packet may be outstanding. After
                        // the opening segment goes out, sentSeq is ackedSeq + 1 and nothing more
                        // is sent.
                        if (!this.isStalled() && this.sentSeq > this.ackedSeq) {
                            result = false;
                            return result;
                        }
                        packet.pong = this.lastFlags;
                        packet.seq = this.sentSeq;
                        packet.retransmit = false;
                        final int index = (int) (this.sentSeq - this.ackedSeq);
                        final SendStateCopier entry = (SendStateCopier) this.buffer.get(index);
                        entry.timestamp = this.clock.now();
                        SendStateCopier.applyTo(entry, packet, this.limits);
                        --this.pendingWindow;
                        if (this.connInfo.target != null) {
                            final Schedulable gauge = this.connInfo.target.dgramsOutstanding;
                            final int count = index + 1;
                            gauge.scheduleAt(count);
                        }
                        ++this.sentSeq;
                        if (this.connInfo.target != null) {
                            this.connInfo.target.newData.scheduleEvery(1L);
                        }
                    }
                    result = true;
                    return result;
                }
                // The oldest entry is filled in only while peerAck has not passed baseSeq and the
                // buffer is non-empty. Even then the method returns false.
                if (this.isStalled() || this.buffer.isEmpty()) {
                    break;
                }
                // re-announce the oldest unacknowledged packet without consuming the window
                final SendStateCopier first = (SendStateCopier) this.buffer.getFirstKey();
                packet.seq = this.ackedSeq;
                packet.pong = this.lastFlags;
                packet.retransmit = true;
                first.timestamp = -1L;
                SendStateCopier.applyTo(first, packet, this.limits);
                break;
            }
        }
        result = false;
        return result;
    }

    boolean queueSegment(final DataPacket2 packet) {
        boolean accepted = true;
        // Callers must leave this flag clear; it is set here only on the first segment ever
        // queued.
        if (packet.last) {
            Assert.isTrue(false, "syn should never be set");
        }
        // The space limit applies only to non-urgent segments, so a closing segment is never
        // refused for space.
        if (!packet.urgent && this.inFlightLimit() <= this.buffer.size()) {
            accepted = false;
        } else if (this.finReceived) {
            Logger.log((Object) "packet was given after fin", 5, "rpack");
            accepted = false;
        } else {
            // An urgent segment marks the close, and any later segment is refused.
            this.finReceived = packet.urgent;
            DataPacket2 queued;
            if (!this.synSent) {
                queued = new DataPacket2(true, packet.data, packet.offset, packet.length, packet.urgent);
                this.synSent = true;
            } else {
                queued = packet;
            }
            // Timestamp 0 marks an entry not yet sent.
            this.buffer.add(new SendStateCopier(queued, 0L));
        }
        return accepted;
    }

    boolean sendFin() {
        boolean result = true;
        // Closing needs an opened stream and no earlier close. The queue call then cannot fail,
        // since urgent segments bypass the space limit.
        if (!this.synSent || this.finReceived) {
            result = false;
        } else {
            Assert.isTrue(this.queueSegment(new DataPacket2(false, ArraySort.EMPTY_BYTES, 0, 0, true)));
        }
        return result;
    }

    SendWindow(final ThrottleController sink, final MessageFlags connInfo, final ConnectionConfig limits, final TimeSource3 clock) {
        this.buffer = new CircularArrayList();
        this.finReceived = false;
        this.synSent = false;
        this.lastFlags = -1;
        // One unit of credit lets the opening segment go out before the remote grants any.
        this.pendingWindow = 1;
        this.resendRequested = false;
        this.resendQueue = new PooledLinkedList();
        this.sink = sink;
        this.connInfo = connInfo;
        this.limits = limits;
        this.clock = clock;
    }

    void reset(final long initialSeq) {
        Assert.isTrue(!this.synSent);
        this.peerAck = initialSeq;
        this.sentSeq = initialSeq;
        this.ackedSeq = initialSeq;
        this.baseSeq = initialSeq;
        // Setting remoteMax one past the start allows exactly the opening segment until the remote
        // advertises more.
        this.remoteMax = initialSeq + 1L;
    }

    void connect() {
        if (this.synSent) {
            Assert.isTrue(false, "Connect called after syn was given");
        }
        this.queueSegment(new DataPacket2(false, ArraySort.EMPTY_BYTES, 0, 0, false));
    }

    long getAckedSeq() {
        return this.ackedSeq;
    }

    /**
     * Allowed buffer size grows with what is in flight: twice the in-flight count plus 20, capped
     * by maxOutstandingSender. For example, 5 in flight allows 30.
     */
    private int inFlightLimit() {
        final int inFlight = (int) (this.sentSeq - this.ackedSeq);
        Assert.check(inFlight >= 0);
        return Math.min(this.limits.maxOutstandingSender, inFlight * 2 + 20);
    }

    /**
     * True once the remote's maxAckPending has moved past the initial sequence.
     */
    boolean isStalled() {
        return this.peerAck > this.baseSeq;
    }

    boolean hasBuffered() {
        return !this.buffer.isEmpty();
    }

    /**
     * Requires at least 15 free slots. With nothing in flight and a cap of at least 20, that holds
     * while the buffer has at most 5 entries.
     */
    boolean hasRoom() {
        return this.inFlightLimit() - this.buffer.size() >= 15;
    }

    void markResend() {
        this.resendRequested = true;
        // Restores one unit of credit so fillOutgoing can act on the request.
        if (this.pendingWindow == 0) {
            this.pendingWindow = 1;
        }
    }
}
