package prirono.client;

import prirono.Logger;
import prirono.Stoppable;
import prirono.util.BufferEmptyException;
import prirono.util.ChainedException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

public
class SocketReader
extends Object
implements Stoppable
{
  final SocketConnection owner;

  /**
   * Installed as the socket's read handler. Each call reads once and then dispatches every
   * complete document in the input buffer.
   */
  @Override
  public void
  stop()
  {
    {
      // Read from the socket into the input buffer.
      int res = owner.socket.readBytes(SocketConnection.getBuffer(owner));
      // -1 means end of stream. The connection closes with 40103.
      if ((res == -1))
      {
        Logger.logLevel("Got eof when reading from socket", 15, SocketConnection.getName(owner));
        SocketConnection.closeWith(owner, 40103);
        return;
      }
    }

    // Parse as many zero terminated documents from the buffer as possible.
    while (!SocketConnection.getBuffer(owner).isEmpty())
    {
      String message;
      try
      {
        message = SocketConnection.getBuffer(owner).readZeroTerminatedString();
      }
      catch (BufferEmptyException ignored)
      {
        // No complete document yet; wait for more data, but close the
        // connection when the buffer has grown too large.
        if (SocketConnection.getBuffer(owner).size() > 1048576)
        {
          Logger.logLevel("Xml document too large: "+SocketConnection.getBuffer(owner).size(), 10, SocketConnection.getName(owner));
          SocketConnection.closeWith(owner, 40029);
        }
        return;
      }
      XmlNode node;

      try
      { node = XmlParser.parse(message); }
      catch (ChainedException e)
      {
        Logger.logLevel("When parsing "+message+" from socket: "+e, 15, SocketConnection.getName(owner));
        // One unparsable document closes the whole connection. Any bytes still buffered are not
        // examined.
        SocketConnection.closeWith(owner, 40029);
        return;
      }
      if (owner.logInbound(message, node))
        Logger.logLevel
          ( "We received on socket:\n" + message
            , 15
            , SocketConnection.getName(owner));
      // Documents are delivered one at a time, in arrival order.
      SocketConnection.getHandler(owner).receive(node);
    }
  }

  SocketReader(SocketConnection owner)
  {
    this.owner = owner;
  }
}
