package prirono;

import prirono.util.ByteSpan;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Represents one socket to a single system inside a Multiplexer.
 */

public final class IntercomSocket extends BufferedPacketSocket implements ConnectionHandler {
  final Multiplexer hub;

  // The socketId in the parent Multiplexer that represents the other end of this virtual connection.
  final int socketId;

  final int remotePort;

  private boolean pendingOpen;

  private boolean paused;

  private ConnectionCallback receiver;

  /**
   * If closing==true this no longer allows more input to be submitted.
   */
  boolean closing;

  // True if data has been sent through this multiplexed connection.
  boolean dataSent;

  /**
   * The task that created this socket. It is cleared on the first send and gets this socket as its handler.
   */
  ConnectTask owner;

  private FlagResetter scheduledTask;

  // Set once the close message has been sent or the peer has closed or reset the socket.
  boolean closed;

  /**
   * Server-side socket. The id must be a server id. pendingOpen starts true, so the first
   * sendPacket is followed by a pause message.
   */
  IntercomSocket(final Multiplexer hub, final Integer socketId, final TransportFactory frontSide, final int listeningPort) {
    this(hub, socketId, listeningPort, hub.owner.createFallbackModel(), frontSide);
    Assert.logAssertion(Multiplexer.isServerId(socketId));
    pendingOpen = true;
  }

  /**
   * Client-side socket. The id must not be a server id. A ConnectionCheckTask is scheduled for it
   * as soon as it is built.
   */
  IntercomSocket(final Multiplexer hub, final Integer socketId, final int remotePort) {
    this(hub, socketId, remotePort, hub.owner.createModel(remotePort), hub.owner.createDefaultModel());
    Assert.logAssertion(!Multiplexer.isServerId(socketId));
    component.scheduleWithPriority(2, new ConnectionCheckTask(this));
  }

  private IntercomSocket(final Multiplexer hub, final Integer socketId, final int remotePort, final TransportFactory backSide,
      final TransportFactory frontSide) {
    // Every constructed socket registers itself in hub.channels under its id. It stays there until
    // onPrepare removes it.
    super(hub.component, backSide, frontSide);
    this.hub = hub;
    this.socketId = socketId.intValue();
    this.remotePort = remotePort;
    hub.channels.put(socketId, this);
  }

  // Remove from the internal table in the parent Multiplexer.
  @Override
  protected void onPrepare() {
    // markClosed runs before the table entry is removed. The error message to the peer therefore
    // goes out at most once, and only if nothing was sent or received as a close before.
    markClosed("");
    hub.channels.remove(socketId);
    if (sink != null)
      hub.transport.removeListener((Provider) sink);
    hub.lastPingSent = component.currentTime();
    if (owner != null)
      owner.onSessionInfo(hub);
    super.onPrepare();
  }

  @Override
  protected void onHandlerCleared() {
    // This only undoes a pause that is still in effect. Once the socket is closed nothing is sent,
    // and paused is left as it is.
    if (paused && !closed) {
      OctoBuffer packet = hub.bufferPool.obtain(hub.headerSize + 2);
      packet.prependShort(65361);
      packet.prependShort(socketId);
      hub.send(packet);
      paused = false;
    }
  }

  @Override
  protected final void onIdle() {
    // A stopped or closing socket never queues the resetter.
    if (isShutdown() || closing)
      return;
    if (this.scheduledTask == null)
      this.scheduledTask = new FlagResetter(this);
    // The flag is set here, and the task is submitted only while the flag is false. Repeated idle
    // calls before it is cleared submit nothing more.
    if (!this.scheduledTask.flag) {
      this.scheduledTask.flag = true;
      hub.transport.getComponent().scheduleMT(this.scheduledTask);
    }
  }

  static void setPendingOpen(final IntercomSocket socket, boolean value) {
    socket.pendingOpen = value;
  }

  static void drainSocket(final IntercomSocket socket) {
    socket.drainQueue();
  }

  static void requestPause(final IntercomSocket socket) {
    socket.sendPause();
  }

  @Override
  public Object get(int key, Object arg) {
    return key == 13 ? Boolean.TRUE : null;
  }

  boolean sendPacket(final ByteSpan data, boolean flush, final OctoBuffer post) {
    // The owner is handed over before the first send, so the socket is already the owner's handler
    // when data goes out.
    detachOwner();
    final boolean result = send((DataReader) data, flush, post);
    if (pendingOpen)
      sendPause();
    return result;
  }

  @Override
  public boolean send(final DataReader data, boolean closeChannel, final OctoBuffer post) {
    if (isShutdown())
      return false;
    dataSent = true;
    return hub.sendTo(socketId, data, closeChannel, post);
  }

  /**
   * Sends the open message for this socket, followed by the initial payload if there is one.
   */
  void attach(final ConnectTask owner, OctoBuffer first) {
    this.owner = owner;
    OctoBuffer payload;
    if (first != null && !first.isEmpty()) {
      payload = null;
    }
    else {
      payload = first;
      first = hub.bufferPool.obtain(hub.headerSize + 2 + 2);
    }
    first.writeShort(remotePort);
    first.writeShort(socketId);
    first.writeShort(65323);
    hub.send(first);
    if (payload != null)
      send((DataReader) payload, true, payload);
  }

  void detachOwner() {
    if (owner != null) {
      // owner is cleared before setHandler. A re-entrant detachOwner then sees null and does not
      // hand over twice.
      HandlerSocket oldOwner = (HandlerSocket) owner;
      owner = null;
      oldOwner.setHandler(this);
    }
  }

  @Override
  public boolean isWritable() {
    return !closing && hub.transport.isWritable();
  }

  @Override
  public void onMessage(String msg) {
    markClosed(msg);
    close(40104);
  }

  @Override
  public void reject(String reason) {
    onMessage(reason);
  }

  void handlePeerEvent(final DataReader data) {
    // closed is set first, so markClosed in onPrepare sends no error message back to a peer that
    // has already closed.
    this.closed = true;
    if (data.isEndOfStream()) {
      Logger.logLevel(this + " connection closed by peer", 15, "intercom2");
      closeWithReason(40103, "Closed by peer");
    }
    else {
      final String message = data.readReason();
      // The owner is still attached only until the first send. A non-empty reason before any send
      // counts as a refusal; after a send it counts as a reset.
      if (owner != null) {
        Logger.logLevel(this + " refused by peer: " + message, 12, "intercom2");
        closeWithReason(40100, "Connection refused: " + message);
      }
      else {
        Logger.logLevel(this + " reset by peer: " + message, 10, "intercom2");
        closeWithReason(40104, "Peer said: " + message);
      }
    }
  }

  private void markClosed(String reason) {
    // closing is always set, but the error message is sent only on the first call.
    closing = true;
    if (!closed) {
      closed = true;
      hub.sendError(socketId, reason);
    }
  }

  private void sendPause() {
    // No pause is sent without a chain, twice in a row, or after close.
    if (readHandler == null || paused || closed)
      return;
    final OctoBuffer packet = hub.bufferPool.obtain(hub.headerSize + 2);
    packet.prependShort(65363);
    packet.prependShort(socketId);
    hub.send(packet);
    paused = true;
  }

  @Override
  public int getMaxCount() {
    // This is the transport limit minus the multiplex header, never below 100. For example, 1400
    // with a 16-byte header gives 1384, and 60 gives 100.
    return Math.max(100, hub.transport.getMaxCount() - hub.headerSize);
  }

  @Override
  public int getPendingCount() {
    return hub.transport.getPendingCount();
  }

  @Override
  public String toString() {
    return "intercom socket to "
        + (Multiplexer.isServerId(socketId) ? hub.owner.name + ":" + remotePort : remotePort + " from " + hub.owner.name) + " on "
        + hub.transport;
  }

  /** The receiver of this channel's incoming packets; one at a time, as on the other handlers. */
  @Override
  public void onAdd(ConnectionCallback callback) {
    receiver = callback;
  }

  @Override
  public void onRemove(ConnectionCallback callback) {
    if (receiver == callback) receiver = null;
  }

  @Override
  public int getMinSize() {
    return hub.headerSize;
  }
}
