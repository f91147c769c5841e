package prirono;

import prirono.collect.util.HashMap;
import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.Operation;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.SyncStatus;
import prirono.util.ByteOrderUtil;
import prirono.util.ByteSpan;
import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/** Multiplexes channels over a single connection, keyed by connection 
 * IDs. IDs from 65280 up are control commands. */

public final class Multiplexer extends LifecycleComponent 
implements ConnectionCallback {
    /** The connection registry -- map conids to channels. */
    
    final HashMap channels = new HashMap();
    
    /** Cache of PacketBuffers to be sent on the channel. */
    
    final PacketBufferCache bufferPool = PacketBufferCache.getInstance(component);
    
    /**
     * This side only hands out even ids below 65280. Ids from 65280 up are control commands.
     */
    private int nextConnId = 0;

    /** Owner of this multiplexer */ 
    final PeerConnectorBase owner;

    /** I/O driver */
    final ConnectionHandler transport;
    
    /** The transport's header size plus 2; what we need to leave 
     * room for when encoding an outgoing packet. */
    
    final int headerSize;
    
    private int pingInterval;
    
    private long pingDeadline;
    
    private boolean pingPending;

    /** Find a free even connection ID. After 50 tries the search 
     * continues from a random position. Returns null and aborts 
     * if none is found in 100 tries. */
    
    Integer allocateConnId() {
        // The first 50 tries scan sequentially. After that, each collision restarts the scan at a
        // random point.
        for(int pass = 0; pass < 100; pass ++) {
            Integer newId = nextConnId;
            nextConnId += 2;
            if(nextConnId >= 65280) {
                nextConnId = 0;
            }
            if(!channels.containsKey(newId)) {
                return newId;
            } else if(pass >= 50) {
                // Clearing the low bit keeps the start even, and nextInt keeps it below 65280.
                nextConnId = ByteOrderUtil.random.nextInt(
                        65280) & ~1;
            }
        }
        Logger.logLevel(
                this + " seems to have connection ID congestion; abort us", 
                12, "intercom2");
        // On exhaustion the whole transport is closed and this multiplexer aborted. Callers must
        // handle the null result.
        transport.onMessage("connection ID congestion");
        requestShutdown();
        return null;
    }
    
    private void onPingTimer() {
        long whenNow = component.now();
        if(!isDone()) {
           // Incoming traffic pushes the deadline forward via resetPingDeadline, so the timer is
           // simply rescheduled.
           if(whenNow < pingDeadline) {
               component.scheduleAfterSlices(pingDeadline, 1000, pingTask);
           } else if(pingPending) {
               Logger.logLevel(
                       this + " times out -- remote didn't respond to ping",
                       12, "intercom2");
               shutdownWith(StatusCodes.TIMEOUT);
           } else {
               randomizePingInterval();
               OctoBuffer pingMsg = bufferPool.obtain(100);
               pingMsg.appendShort(65343);
               send(pingMsg);
               pingPending = true; 
               // The remote gets 10 s to answer before the next timer run fails the link.
               pingDeadline = whenNow + 10000L; 
               component.scheduleAfterDelay(10000L, pingTask); 
           }
        }
    } 
    
    private final Runnable pingTask = new ServiceRunner(this);

    static void ping(Multiplexer m) {
        m.onPingTimer();
    }
    
  /** Check whether an identifier is one of ours. 
  * @return true for even IDs, which are the ones this side allocates. */
    static boolean isServerId(final Integer conId) {
        return (conId.intValue() & 1) == 0;
    }
    
    
    long lastPingSent = Long.MIN_VALUE; 
    
    public Multiplexer(PeerConnectorBase anOwner, ConnectionHandler aHandler) {
        super(anOwner.getComponent()); 
        owner = anOwner; 
        transport = aHandler;
        // The extra 2 bytes hold the command or connection id short.
        headerSize = transport.getMinSize() + 2; 
        attachTask((Operation) transport);
        transport.onAdd(this);
        startPinging();
    }
    
    
    @Override
    public boolean onConnect(ByteSpan s, boolean isNovel,
            OctoBuffer notSendNow) throws ChainedException {
        boolean novelDeposited = false;
        // Any incoming packet counts as a sign of life and clears an outstanding ping.
        resetPingDeadline();
        int cmd = s.readUnsignedShort();
        if(cmd < 65280) {
            // Ids are flipped in the low bit between the two sides, so the peer's 5 is our 4, and
            // the reverse.
            IntercomSocket chan = findChannel(cmd ^ 1);
            if(chan != null) {
                novelDeposited = chan.sendPacket(s, isNovel, notSendNow);
            }
        } else {
          switch(cmd) {
          case 65313: // ping reply
          case 65535: // command not understood by the other side
              break;
          case 65325: { // channel failed
              IntercomSocket chan = findChannel(s.readUnsignedShort() ^ 1); 
              if(chan != null) {
                  chan.handlePeerEvent(s);
              }
              break;
          }
          case 65323: { // channel open
              Integer theirConId = new Integer(s.readUnsignedShort() ^ 1); 
              // After the flip, an even id would be one this side allocates, so the peer may not
              // open it.
              if(isServerId(theirConId)) { 
                  throw new ChainedException(theirConId + " is one of my conids");
              }
              if(channels.containsKey(theirConId)) {
                  throw new ChainedException("double open of " + theirConId);
              }
              short contCookie = s.readShort();
              IntercomSocket channel = new IntercomSocket(this, theirConId, contCookie); 
              // Bytes left after the cookie are the channel's first payload.
              if(!s.atEnd()) {
                  novelDeposited = channel.sendPacket(s, isNovel, notSendNow);
              }
              owner.addChannel(channel, contCookie);
              // An explicit accept is sent only when the channel is connected and has not yet sent
              // data of its own.
              if(channel.isAlive() && !channel.dataSent) {
                  OctoBuffer reply = bufferPool.obtain(
                          headerSize + 2);
                  reply.appendShort(65328);
                  reply.appendShort(channel.socketId);
                  send(reply);
              }
            break;
        } 
        case 65328: { // channel accepted
            IntercomSocket chan = findChannel(s.readUnsignedShort() ^ 1);
            if(chan != null) {
                chan.detachOwner();
            }
            break;
        }
        case 65343: { // ping; answer with a ping reply
            // The ping reply echoes the rest of the ping packet.
            novelDeposited = sendTo(65313, s, 
                    isNovel, notSendNow);
            break;
        }
        // 65535 itself is ignored above, so answering unknown commands cannot start a reply loop.
        default: { 
            // Tell the other side we did not understand the command
            OctoBuffer reply = bufferPool.obtain(
                    headerSize + 4);
            reply.appendShort(65535);
            reply.appendShort(cmd);
            send(reply);
          }   
        } // switch control command
      } // is a control command
      return novelDeposited;
    }
    
    private void randomizePingInterval() {
        // The interval is between 60 000 and 179 999 ms.
        pingInterval = 
            60000 + ByteOrderUtil.random.nextInt(120000);
    }
    
    private void startPinging() {
        randomizePingInterval(); 
        resetPingDeadline();
        component.scheduleAfterSlices(pingDeadline, 120000, 
                pingTask);        
    }
    
    /** This will send a message to the other side that the given 
     * channel is failed. 
     * @param conId stream id (from other side)
     * @param msg error message to send */
    
    void sendError(final int conId, final String msg) {
// The size covers the header, the 2-byte id and msg.length().
final OctoBuffer sendBuffer = bufferPool.obtain(headerSize + 2 + msg.length());
sendBuffer.appendShort(65325);
sendBuffer.appendShort(conId);
sendBuffer.writeString(msg);
send(sendBuffer);
    }
    
    void shutdownWith(SyncStatus aStatus) {
        transport.onMessage("multiplexer shutdown: " + aStatus);
        register(aStatus);
    }
    
    boolean sendTo(int cmd, DataReader data, 
            boolean isNovel, OctoBuffer notSendNow) {
        boolean novelDeposited;
        // A caller-supplied buffer is reused: the command is written into it and it goes out
        // directly.
        if(notSendNow != null) {
            notSendNow.prependShort(cmd);
            novelDeposited = transport.send(
                    notSendNow, isNovel, notSendNow);
        } else {
            OctoBuffer sendBuffer = bufferPool.obtainFrom(
                    data, headerSize);
            sendBuffer.prependShort(cmd);
            send(sendBuffer);
            novelDeposited = false;
        }
        return novelDeposited;
    }
    
    /** 
     * Returns a registered channel */
    private IntercomSocket findChannel(int conId) {
        return (IntercomSocket)channels.get(conId);
    }
    
    private void resetPingDeadline() 
    {
        pingPending = false;
        pingDeadline = component.now() + pingInterval;
    }
    
    /** Writes the buffer to the transport and hands it back to the 
     * buffer pool. */
    
    boolean send(OctoBuffer dog) {
        boolean novelConsumed = transport.send(dog, true, dog);
        // The buffer is offered back to the pool. The result of that attempt is returned.
        return bufferPool.tryRelease(dog, novelConsumed);
    }

    @Override
    protected void onPrepare() {
        // The ping timer is cancelled so it cannot fire during shutdown.
        component.unschedule(pingTask);
    }
}
