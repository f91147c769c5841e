/*
 * Sends a greeting that carries this host's unique id. It goes either over a PacketBase given at
 * construction or over a TCP connection that onInit first opens to the given endpoint. sendData2
 * builds the message in an OctoBuffer, starts a SampledComponent to write it and runs the send
 * task when that finishes. The static helpers give the task classes access to private state and
 * methods. The component reports itself active and never finished, and toXml returns whatever node
 * was last set.
 */
package prirono;

import prirono.syncexec2.Launchable;
import prirono.RegistrationTask;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SampledComponent;
import prirono.util.OctoBuffer;
import prirono.util.StringCodec;
import prirono.util.xml.XmlNode;

public final class HandshakeSocket extends RunnableComponent implements XmlExportable
 {
  /**
   * Greeting bytes; all but the last five are sent at the start of the data.
   */
  public static final byte[] helloBytes=StringCodec.toBytes("Hello wo####");

  private XmlNode xmlNode;

  /**
   * A logging prefix to attach to all log lines.
   */
  String logPrefix="";

  private final Runnable sendTask=new ReceiveDataTask(this);

  private PacketBase parent;

  private final EndPoint address;

  private final boolean clientMode;

  /**
   * Layout: the short 42, all but the last five greeting bytes, a four-byte length field, one
   * marker byte, then the key string.
   */
  private void sendData2()
   {
    final String mainKey=component.getSystem().getUniqueId(); // the host's key, which peers know it by
    if (isDebug())
     {
      logDebug("sendData(), "+address);
     }
    final OctoBuffer data=new OctoBuffer();
    data.appendShort(42);
    for (int i=0; i<helloBytes.length-5; i++)
     {
      data.writeByte(helloBytes[i]);
     }
    // Reserve the length field and fill it in once the key is written
    final long lengthPos=data.advancePosition(4);
    data.writeByte(-92);
    data.writeString(mainKey);
    // The length counts only what follows the marker byte: the 4 reserved bytes plus the marker
    // make 5, so a key written as 10 bytes ends at lengthPos+15 and stores 10.
    data.putIntAt(lengthPos,(int)(data.endMark()-lengthPos-5));

    startSimple(new SampledComponent(parent,data),sendTask);
   }

  /**
   * Client-side constructor: with no parent, onInit must connect to the address first, and the
   * finished reporter is added only while debugging.
   */
  HandshakeSocket(final TcpConnectionGroup connectionGroup,final EndPoint connectingAddress)
   {
    super(connectionGroup.getComponent());
    Assert.checkAssertion(connectingAddress!=null);
    address=connectingAddress;
    clientMode=true;
    if (isDebug())
     {
      addCompletion(new FinishedReporter(this));
     }
   }

  static void executeTask(final HandshakeSocket socket,final Launchable task,final Runnable onDone)
   {
    socket.startSimple(task,onDone);
   }

  @Override
protected void onInit()
   {
    // A parent means the transport already exists; otherwise a direct TCP connection is opened and
    // handed to SessionStartTask.
    if (parent!=null)
     {
      sendData2();
     }
    else
     {
      final Connection2 connection=new TcpEndpoint(address).open(component.getClockTimer(),ConnectionOptions.DIRECT);
      startWith(connection,new SessionStartTask(this,connection),new ShutdownTask(this));
     }
   }

  static boolean checkPending(final HandshakeSocket socket,final int t)
   {
    return socket.shutdownWithCode(t);
   }

  /**
   * Builds over an existing packet socket; address stays null, so onInit goes straight to sending.
   */
  HandshakeSocket(final PacketBase packetSocket,final boolean clientMode)
   {
    super(packetSocket.getComponent());
    parent=packetSocket;
    attachTask(packetSocket);
    address=null;
    this.clientMode=clientMode;
   }

  static boolean isClientMode(final HandshakeSocket socket)
   {
    return socket.clientMode;
   }

  @Override
public boolean isActive()
   {
    return true;
   }

  static boolean isDebugEnabled()
   {
    return isDebug();
   }

  static void sendDataFor(final HandshakeSocket socket)
   {
    socket.sendData2();
  
   }

  static EndPoint getAddress(final HandshakeSocket socket)
   {
    return socket.address;
   }

  @Override
public boolean isFinished()
   {
    return false;
   }

  static void setParent(final HandshakeSocket socket,final PacketBase l)
   {
    socket.parent=l;
  
   }

  static void logDebugFor(final HandshakeSocket socket,final String string)
   {
    socket.logDebug(string);
   }

  @Override
public XmlNode toXml()
   {
    return xmlNode;
   }

  private void logDebug(final String message)
   {
    if (isDebug())
     {
      Logger.logLevel(logPrefix+message,15,"pe.TsPTCP"); //$NON-NLS-1$
     }
   }

  static void setXmlNode(final HandshakeSocket socket,final XmlNode m)
   {
    socket.xmlNode=m;
  
   }

  static boolean dispatchMdFor(final HandshakeSocket socket,final RegistrationTask task)
   {
    return socket.component.scheduleMT(task);
   }

  static PacketBase getParentOf(final HandshakeSocket socket)
   {
    return socket.parent;
   }

  private static final boolean isDebug()
   {
    return DebugSwitch.isEnabled();
   }
 }
