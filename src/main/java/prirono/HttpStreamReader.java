/*
 * Validates a four-field stream header and records its content length and body kind for callers.
 * readHeaderFrom drives readHeader on a DataReader, and the accessors then expose contentLength,
 * emptyBody and chunked, which keep whatever was last written even when a later field fails.
 * onInit picks one of two paths by the protocol's version. Version 1 skips header reading and
 * shuts the component down at once. Any other version starts a buffered sub-component on the
 * connector, with StreamCompleteTask posted to it.
 */
package prirono;

import prirono.syncexec2.BufferedComponent;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.ShutdownState;
import prirono.util.BufferEmptyException;
import prirono.util.DataReader;

/**
 * Reads and checks a stream header (protocol version, magic bytes, content length
 * and message type).
 */
public final class HttpStreamReader extends RunnableComponent
{
  private boolean emptyBody;
  private long contentLength;
  private boolean chunked;
  final ProtocolHeader protocol;
  /**
   * Expected content length; a negative value turns off the length check in readHeader.
   */
  private long expectedLength;
  private ConnectionEndpoint connector;

  @Override
  protected void onInit()
  {
    // Version 1 carries no header: the expected length becomes the content length, and a zero
    // length is treated as chunked before the shutdown with 40001.
    if (ProtocolHeader.versionOf(protocol) == 1)
    {
      contentLength = expectedLength;
      if (contentLength == 0)
      {
        chunked = true;
      }
      shutdownWithCode(40001);
    }
    else
    {
      BufferedComponent buffered = new BufferedComponent(connector, 10);
      registerTask(buffered);
      buffered.post(new StreamCompleteTask(this, buffered));
      buffered.start();
    }
  }

  public long getContentLength()
  {
    return contentLength;
  }

  public boolean isEmptyBody()
  {
    return emptyBody;
  }

  /** A chunked message is not read by its length. */
  public boolean isDeferred()
  {
    return chunked;
  }

  /**
   * Reads the version, a 16-bit value checked against portOf, the content length and the message
   * type, in that order. Each failure is logged and returns false, leaving the later fields
   * unread.
   */
  private boolean readHeader(final DataReader reader)
  {
    boolean ret = false;
    try
    {
      int version = reader.readChar();
      if (version != ProtocolHeader.versionOf(protocol))
      {
        Logger.logLevel((Object) ("Protocol version " + version
            + " does not match expected version " + ProtocolHeader.versionOf(protocol)), 10, "httpstream");
        return ret;
      }
    }
    catch(BufferEmptyException e)
    {
      Logger.logFull((Throwable)e, "Error reading protocol version", 10, "httpstream");
      return ret;
    }
    try
    {
      int port = reader.readUnsignedShort();
      if (port != ProtocolHeader.portOf(protocol))
      {
        Logger.logLevel((Object) ("Magic bytes " + port
            + " do not match expected " + ProtocolHeader.portOf(protocol)), 10, "httpstream");
        return ret;
      }
    }
    catch(BufferEmptyException e)
    {
      Logger.logLevel((Object) "Error reading magic bytes", 10, "httpstream");
      return ret;
    }
    try
    {
      // For example, with expectedLength 512 a header length of 512 passes and 513 fails; with -1
      // any length is accepted.
      contentLength = reader.readUnsignedShort();
      if (expectedLength > -1)
      {
        if (contentLength != expectedLength)
        {
          Logger.logLevel((Object) ("Content length " + contentLength
              + " does not match expected length " + expectedLength), 10, "httpstream");
          return ret;
        }
      }
    }
    catch(BufferEmptyException e)
    {
      Logger.logLevel((Object) "Error reading content length", 10, "httpstream");
      return ret;
    }
    try
    {
      int messageType = reader.readChar();
      // Type 0 marks an empty body, 2 a chunked one and 1 an ordinary one. Any other value, such
      // as 3, is rejected, after both flags have already been set false.
      emptyBody = messageType == 0;
      chunked = messageType == 2;
      if (!emptyBody && !chunked)
      {
        if (messageType != 1)
        {
          Logger.logLevel((Object) ("Message type " + messageType + " is not legal"), 10, "httpstream");
          return ret;
        }
      }
    }
    catch(BufferEmptyException e)
    {
      Logger.logLevel((Object) "Error reading msg type", 10, "httpstream");
      return ret;
    }
    return true;
  }

  static boolean shutdownReader(final HttpStreamReader reader, final int code)
  {
    return reader.shutdownWithCode(code);
  }

  static boolean handleEventFor(final HttpStreamReader reader, final ShutdownState event)
  {
    return reader.adoptStatus(event);
  }

  static boolean readHeaderFrom(final HttpStreamReader reader, final DataReader data)
  {
    return reader.readHeader(data);
  }

  public HttpStreamReader(final ProtocolHeader protoToSend, final ConnectionEndpoint source, final long contentLimit)
  {
    super(source.getComponent());
    protocol = protoToSend;
    expectedLength = contentLimit;
    connector = source;
  }

  public boolean isChunked()
  {
    return chunked;
  }

}
