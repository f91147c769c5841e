package prirono;

import prirono.syncexec2.StatusMessages;
import prirono.syncexec2.SyncTSComponent;

/**
 * Reliable packet connection driven by a send window, a receive window
 * and resend/ack timers.
 */
public final class TcpConnection3
  extends TcpConnection2
  implements Transport {

  /**
   * Factories for the packet protocol variants a connection can be built on.
   */
  public static final ChannelFactory2 PROTOCOL2_FACTORY =
    new Rpacket2Protocol();


  public static final ChannelFactory2 CODEC3_FACTORY = new RPacket3Codec();
  public static final ChannelFactory2 PACKET4_FACTORY = new Packet4Factory();

  /**
   * Set when our first FIN also acknowledged the remote FIN.
   */
  private boolean finAcked = false;
  /**
   * Set once we have sent a FIN-segment.
   */
  private boolean finSent = false;
  /**
   * Packet size announced by the remote end in its SYN (0 if none).
   */
  private short peerWindow;
  /**
   * Timer-state: Either idle (0), ack timer scheduled (1) or ack timeout (2)
   */
  int timerState = 0;
  private boolean closed = false;

  private ConnectionConfig config;
  private SendWindow scheduler;      // Keeps track of the outgoing segments
  private SegmentReceiver receiver;
  private Channel2 dispatcher;
  private ThrottleController sender;


  /**
   * Answers a packet with a reset reply; nothing is sent when makeRstReply returns null.
   */
  private void handlePacket(DataPacket packet) {
    DataPacket reply = DataPacket.makeRstReply(packet);
    if(reply != null) {
      sendPacket(reply);
    }
  }


  /**
   * Sends packets as long as there is data or acks to send, then
   * schedules the ack and resend timers.
   */
  private void processIncoming() {
    // Each pass builds one packet. The loop ends when the connection is closed, when it aborts, or
    // when nothing needs sending.
    while(!closed) {
      DataPacket packet = new DataPacket();
      packet.rttSample = sender.getDelay();
      boolean wantsSend = scheduler.fillOutgoing(packet);
      int receiveState = receiver.fillOutgoing(packet);
      // finSent makes this run only for the first outgoing FIN. finAcked records whether that FIN
      // also acknowledged a FIN from the peer.
      if(packet.fin && !finSent) {
        finSent = true;
        if(receiver.hasPendingReceive()) {
          if(settings.compressed) {
            Logger.logLevel(settings.label + ": We send first fin which also acks the remote fin (GOOD for us).", 15, "rpack");
          }
          finAcked = true;
        } else {
          if(settings.compressed) {
            Logger.logLevel(settings.label + ": We send first fin which do NOT ack a remote fin (BAD for us).", 15, "rpack");
          }
        }
      }
      // Data queued after the send side has closed cannot be delivered, so the connection aborts
      // with 40120.
      if(wantsSend && !isSendOpen()) {
        if(settings.compressed) {
          Logger.logLevel(settings.label + ": Sender wanted to send a packet but sender should not be active anymore. Shutsdown.", 15, "rpack");
        }
        abort(40120);
        break;

      } else if(wantsSend || receiveState == 0 || timerState == 2) {
        // The outgoing packet carries the pending acks, so a scheduled ack timer (state 1) is
        // rescheduled with delay 0 and the state returns to idle.
        if(timerState == 1) {
          timers.onRange(4, 0);
        }
        timerState = 0;
        receiver.reset(packet);

        sendPacket(packet);
        // The resend timer is re-armed after every packet sent.
        timers.onRange(3, sender.getAvailable());

        continue;
      } else {
        // Nothing to send; start the ack timer if acks are waiting
        if(receiveState == 1 && timerState == 0) {
          // The ack timer starts only from idle, so repeated calls do not push back a timer that
          // is already running.
          timerState = 1;
          timers.onRange(4, config.ackTimeout);
        }
        scheduleTimer();
        break;
      }
    }
  }

  /**
   * Queues a segment for sending. Returns false if it was not accepted.
   */
  @Override
  public boolean write(DataPacket2 segment) {
    // Sending is attempted only when the send window accepted the segment.
    if(scheduler.queueSegment(segment)) {
      processIncoming();
      return true;
    }
    return false;
  }


  @Override
  public void reconnect() {
    scheduler.connect();
    processIncoming();
  }


  @Override
  public void setListener(Connection connection) {
    if(settings.fragmented && connection.isReady()) {
      Logger.logLevel(settings.label + ": Received a SYN: " + connection, 15, "rpack");
    }

    if(settings.urgent) {
      Logger.logLevel("recv " + settings.label + ": " + connection, 15, "rpack");
    }
    // The cast assumes every connection delivered here is a DataPacket.
    DataPacket packet = (DataPacket)connection;
    if(packet.syn) {
      // Only a SYN updates the peer's packet size. getWindow uses it.
      peerWindow = packet.mtu;
    }
    if(packet.rst) {
      // A reset aborts at once; its ack and payload are not processed.
      abort(40024);
    } else {
      // The sender limit is updated from the packet's rtt sample before the ack is processed.
      sender.setRate(packet.rttSample);
      if(!scheduler.processAck(packet)) {
        // The sender received a corrupt ack: answer with a reset and shut down.
        handlePacket(packet);
        abort(40104);
      } else {
        int status = receiver.processPacket(packet);
        // 10000 is the only status that counts as accepted. Any other status is passed to abort as
        // the reason.
        if(status != 10000) {
          // The receiver rejected the packet: answer with a reset and shut down.
          handlePacket(packet);
          abort(status);
        } else if(scheduler.isClosing()) {
          // When onFinAcked returns true, nothing more is sent.
          if(onFinAcked()) {
            // Do nothing
          } else {
            processIncoming();
          }
        } else {
          processIncoming();
        }
      }
    }
  }


  /**
   * Logs the packet if enabled and hands it to the underlying channel.
   */
  void sendPacket(DataPacket packet) {
    if(settings.fragmented && packet.isReady()) {
      Logger.logLevel(settings.label + ": Sends a SYN: " + packet, 15, "rpack");
    }

    if(settings.broadcast) {
      Logger.logLevel("send " + settings.label + ": " + packet,
                      15, "rpack");
    }
    timers.onPacket(packet);
  }

  private void scheduleTimer() {
    if(!scheduler.hasBuffered()) {
      // -1 stands in for the acked sequence when nothing is buffered for sending.
      super.updateAck(-1L, receiver.getNextSeq());
    } else {
      super.updateAck(scheduler.getAckedSeq(), receiver.getNextSeq());
    }
  }

  /**
   * Creates a connection configured from configSpec.
   */
  TcpConnection3(PacketHandler packetHandler, final String configSpec, MessageFlags flags, short packetSize) {
    super(packetHandler, 5, flags);
    if(flags.compressed) {
      Logger.logLevel(flags.label + ": Constructed", 15, "rpack");
    }
    // The config is parsed first because every component built below reads it.
    config = ConnectionConfig.parse(configSpec, packetSize);
    if(config.dropProbability != 0) {
      Logger.logLevel(flags.label + ": Drop probability is " + config.dropProbability, 15, "rpack");
    }
    // Integer.MIN_VALUE means the spec set no debug mask, so the flags stay unchanged.
    if(config.debugMask != Integer.MIN_VALUE) {
      flags.setFlags(config.debugMask);
    }
    // Order matters: the receiver takes the dispatcher, and the send window takes the sender.
    sender = new ThrottleController(flags, config);
    this.dispatcher = config.transport.create(flags, config, this);
    this.receiver = new SegmentReceiver(flags, config, this, this.dispatcher);
    this.scheduler = new SendWindow(this.sender, flags, config, this);
  }


  @Override
  public void shutdown() {
    // Unless the receive window is full, closing aborts with 40120 instead of sending a FIN and
    // lingering.
    if(!receiver.isWindowFull()) {
      abort(40120);
    } else {
      if(scheduler.sendFin()) {
        processIncoming();
      }
      startLinger(!finAcked && receiver.hasPendingReceive(), scheduler.hasBuffered());
    }
  }

  @Override
  public int getWindow() {
    // Payload is the smaller of the local and peer packet sizes, minus 50 bytes, and never below
    // 300. Example: max 1500, peer 576 gives 526; peer 300 gives 250, which is raised to 300.
    short payload = 300;
    int maxSize = config.maxTcpPacketSize;
    if(peerWindow != 0) {
      maxSize = (short)Math.min(peerWindow, maxSize);
    }
    maxSize -= 0x32;
    payload = (short)maxSize;
    if(payload < 300) {
      Logger.logLevel("Maximal payload is only " + payload + ". We take it to be 300", 15, "rpack");
      payload = 300;
    }
    return payload;
  }

  
  @Override
  public void flush() {
    // The stats target is published once, then dropped so it cannot be published again.
    if(settings.target != null) {
      settings.target.scheduleUpdate();
      settings.target = null;
    }
  }

  @Override
  public void setWindow(int which) {
    // Once the state is an error code, all timeouts are ignored.
    if(!StatusMessages.isErrorCode(state)) {
      switch(which) {
        // Resend timeout: reset the sender, mark outstanding segments for resend and flush the
        // receiver before sending again.
        case 3:
          if(settings.compressed) {
            Logger.logLevel(settings.label + " got a rtt timeout", 15, "rpack");
          }
          if(settings.target != null) {
            settings.target.rttTimeouts.scheduleEvery(1L);
          }
          sender.reset();
          scheduler.markResend();
          receiver.flush();
          processIncoming();
          break;

        case 4:
          // Ack timeout: state 2 makes processIncoming send a packet even when there is no data.
          timerState = 2;
          processIncoming();
          break;
        default:
          super.setWindow(which);
      }
    }
  }

  @Override
  public boolean isClosed() {
    return receiver.hasAllSegments();
  }

  @Override
  public Object setOption(int kind, Object msg) {
    switch(kind) {
      case 3:
        settings.setFlags(((Integer)msg).intValue());
        break;

      // Any previous stats target is shut down before it is replaced. This is the only kind that
      // returns a value; the others return null.
      case 7: {
        if(settings.target != null) {
          settings.target.requestShutdown();
        }
        prirono.util.KeyValuePair pair = (prirono.util.KeyValuePair)msg;
        SyncTSComponent component = (SyncTSComponent)pair.first;
        QualifiedName key = (QualifiedName)pair.second;
        DelegatingSyncComponent delegate = component.getOrCreateEventQueue().delegateFor(key);
        settings.target = new ConnectionStats(component, delegate);
        return settings.target;
      }
      case 8:
        super.setLingerTimeout((Integer)msg);
        break;

      case 9:
        if(msg != null) {
          dispatcher.writeValues((Object[])msg);
        }
        break;

      case 16:
        // Adds to total[0] rather than overwriting it, so one array can sum the windows of several
        // connections.
        int[] total = (int[])msg;
        total[0] += receiver.getWindowSize();
        break;

    }
    return null;
  }

  @Override
  protected void abort(int reason) {
    super.abort(reason);
    // receiver is null until the constructor assigns it, so logging is skipped when abort runs
    // before that.
    if(settings.compressed && receiver != null) {
      Logger.logLevel(settings.label + ": Shutdown with reason " +
                      StatusMessages.describe(reason) +
                      ". Receive status on shutdown: " + receiver.dump(), 15, "rpack");
    }
    if(settings.target != null) {
      settings.target.requestShutdown();
      settings.target = null;
    }
  }

  @Override
  public boolean isOpen() {
    return scheduler.isStalled();
  }

  @Override
  public void setTimeout(long deadline) {
    this.scheduler.reset(deadline);
  }

  @Override
  public DataPacket2 read() {
    return receiver.getReceiveBuffer();
  }

  @Override
  public boolean isReady() {
    return this.scheduler.hasRoom();
  }
}
