/*
 * Carries XML nodes over a PacketBase socket as zero-terminated text. Outgoing nodes passed to
 * receive are written indented into a send buffer that a SampledComponent drains to the socket.
 * Incoming bytes are read by SocketReader into the input buffer, split at zero bytes, parsed, and
 * handed to the Receiver set by setHandler. onStart creates the send buffer and the sender, so
 * receive and register need it to have run first. Bytes given to the constructor sit in the input
 * buffer ahead of anything read.
 */
package prirono.client;

import prirono.PacketBase;
import prirono.Logger;
import prirono.Stoppable;
import prirono.syncexec2.SampledComponent;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.ByteSequence;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

public
class SocketConnection
extends TimedOperation
implements Receiver
{
  /*#####################################################################
   * Fields.
   *###################################################################*/

  public final PacketBase socket;
  /**
   * Used as the logging category for this connection.
   */
  private String name;

  /**
     The buffering of incoming bytes of an xml document.
   */
  private final OctoBuffer inBuffer = new OctoBuffer();

  /**
     The buffering of data pending to be sent.
   */
  private OctoBuffer buffer;

  /**
   * Installed as the socket's read handler in onStart. Its stop() performs the reading.
   */
  private final Stoppable reader = new SocketReader(this);

  /**
   * Null until onStart has run.
   */
  private SampledComponent sender;

  /**
   * Called by SocketReader for every parsed document, so it must be set before data arrives.
   */
  private Receiver handler;

  /*#####################################################################
   * register.
   *###################################################################*/

  @Override public final void
  register(SyncStatus parent)
  {
    // The sender is sampled before the parent registration is passed on.
    sender.sample();
    super.register(parent);
  }

  /*#####################################################################
   * onStart.
   *###################################################################*/

  @Override
  protected final void
  onStart()
  {
    buffer = new OctoBuffer();
    sender = new SampledComponent(socket, buffer);
    sender.setRunning(false);
    attachChild(sender);
    // From here on, socket reads go to SocketReader.
    socket.installReadHandler(reader);
    sender.start();
  }

  /*#####################################################################
   * Constructor.
   *###################################################################*/

  public
  SocketConnection(SyncTSComponent component,
                   ByteSequence possibly,
                   PacketBase socket,
                   String name)
  {
    super(component);
    this.socket = socket;
    this.name = name;
    // Bytes already received before this connection existed are kept, so they are parsed before
    // any new reads.
    if (possibly != null)
      inBuffer.absorb(possibly);
    // The socket is attached as a child of this operation.
    attachChild(socket);
  }

  /*#####################################################################
   * receive.
   *###################################################################*/

  @Override public final void
  receive(XmlNode node)
  {
    // Nodes passed in while not running are dropped.
    if (hasRunningStatus())
    {
      String message = node.toStringIndented(2);
      if (logInbound(message, node))
        Logger.logLevel("We send on socket:\n"+node, 15, name);
      // The zero terminator marks the end of one document, matching the framing SocketReader uses
      // on the other side.
      buffer.writeStringZero(message);
      // Restarting the sender lets it drain the newly written bytes.
      sender.restart();
      // The limit is 10485760 bytes (10 × 1024 × 1024). It is checked after queuing, so the node
      // that crosses the limit is already buffered when the shutdown happens.
      if (buffer.size() > 10485760)
      {
        Logger.logLevel
          ( "There are " + buffer.size()
            + " bytes in the buffer, we shutdown as"
            + " the other end is most likely not reading data"
            , 138
            , name);
      shutdownWithCode(40029);
      }
    }
  }

  public boolean
  logInbound(String message, XmlElement elem)
  {
    // Controls logging in both directions: receive uses it for sent nodes and SocketReader for
    // received ones. Returns false here, so neither is logged.
    return false;
  }

  /*#####################################################################
   * Setters.
   *###################################################################*/

  public final void
  setHandler(Receiver q)
  {
    this.handler = q;
  }

  /*#####################################################################
   * Getters.
   *###################################################################*/

  static OctoBuffer
  getBuffer(SocketConnection s)
  {
    return s.inBuffer;
  }

  static Receiver
  getHandler(SocketConnection s)
  {
    return s.handler;
  }

  static String
  getName(SocketConnection s)
  {
    return s.name;
  }

  /**
   * Used by SocketReader to end the connection on end of file, on a parse failure, or on an
   * oversized document.
   */
  static boolean
  closeWith(SocketConnection s, int status)
  {
    return s.shutdownWithCode(status);
  }
}
