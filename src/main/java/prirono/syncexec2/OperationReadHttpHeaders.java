/*
 * Wraps a packet source and parses HTTP headers, then message bodies, out of an internal buffer
 * that the parser reads. It offers that stream through the ConnectionSource read-handler
 * interface. The state field goes from 0 to 1 when a parsed header is followed by a body, back to
 * 0 when the body ends, and to 2 at end of input or when the socket is handed out. Bytes enter the
 * buffer through readFromSource, which marks end of input when the source returns -1, or through
 * appendBuffer, which also sets the pending flag and schedules the worker loop. lookup detaches
 * this wrapper from the source and gives the caller the raw source.
 */
package prirono.syncexec2;

import prirono.Stoppable;
import prirono.Assert;
import prirono.ConnectionSource;
import prirono.ComponentRoute;
import prirono.HeaderReader;
import prirono.HttpMessage;
import prirono.HttpResponseHeader;
import prirono.Logger;
import prirono.NullChannel;
import prirono.PacketBase;
import prirono.PeerSocket;
import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Reads http headers and bodies from a socket. Supports extracting the socket, which fails while in the middle of a
 * chunked message.
 */
public final class OperationReadHttpHeaders
  extends RunnableComponent implements ConnectionSource
{
  /**
   * Status code 40036, which StatusMessages describes as "Superseded by another object"; it is
   * applied whenever lookup gives the source away or refuses to.
   */
  private final static Status SOCKET_EXTRACTED_REASON = StatusFactory.createStatus(40036, "Socket was extracted");

  // 0: reading headers, 1: reading a body, 2: closed or socket extracted
  private int state = 0;
  private final PacketBase source;
  /**
   * Shared with the parser, which is built over this same buffer, so bytes appended here are what
   * readHeader and readBody consume.
   */
  private final OctoBuffer buffer = new OctoBuffer();
  private final Runnable readTask = new SocketConnectTask(this);
  private final HeaderReader parser;
  /**
   * Set once the source reports -1, and not reset by any code in this class.
   */
  private boolean eofReached = false;
  /**
   * The single current consumer; installing another replaces it without stopping the old one.
   */
  private Stoppable readHandler = null;
  private boolean hasPendingData = false;
  private final Stoppable readListener = new ShutdownCheckTask(this);
  /**
   * Cleared before each handler call and set again by readHeaders, readUpTo and removeReadHandler,
   * so invokeReadHandler can tell whether the handler did anything.
   */
  private boolean handlerInvoked = false;
  public  boolean closeAfterRead;
  private final OctoThread2 worker = new SyncLoop(this, this);

  @Override
  public boolean isActive()
  {
    // Reports active unconditionally, even after shutdown; readiness is what changes, through
    // isReady.
    return true;
  }

  /**
   * Ready to hand on its socket until it is closed or already extracted (state 2).
   */
  @Override
  public boolean isReady()
  {
    return state != 2;
  }

  private void appendAndSchedule(DataReader buf)
  {
    // The buffer is filled before the flag is set and the worker scheduled, so the worker never
    // runs while the flag is set and the data is still missing.
    buffer.append(buf);
    hasPendingData = true;
    worker.schedule();
  }

  private boolean hasEnded()
  {
    // True while buffered data is waiting to be consumed or end of input has been seen.
    return eofReached || hasPendingData;
  }

  @Override
  public boolean atEnd() { return eofReached; }

  private int readFromSource(int maxLength)
  {
    int result = source.readUpTo(buffer, maxLength);
    if (result == -1)
    {
      // At end of input the listener is removed from the source so it stops getting read
      // callbacks, and the EOF flag makes later reads finish.
      source.removeReadHandler(readListener);
      eofReached = true;
    }
    return result;
  }

  public String toString()
  {
    return "OperationReadHttpHeaders ( " + source.getOutputStream() + " -> " + source.getInputStream() + " )";
  }

  @Override
  public int readAll(OctoBuffer b)
  {
    // Reads at most 100000 bytes per call by way of readUpTo, so it returns -1 whenever no body is
    // being read.
    return readUpTo(b, 100000);
  }


  public void appendBuffer(DataReader buf)
  {
    // Empty readers are skipped so the pending flag is not raised and the worker is not woken for
    // nothing.
    if (!buf.isEmpty())
    {
      appendAndSchedule(buf);
    }
  }

  public OperationReadHttpHeaders(PacketBase source, boolean enforceCasing, int initialBufferSize)
  {
    super(source.getComponent());
    Assert.logAssertion(initialBufferSize > 0);
    // The source is added as a child task and handed the read task before the parser exists; the
    // parser gets the same buffer and the requested initial size.
    addChildTask(source);
    this.source = source;
    source.runOrDefer(readTask);
    parser = new HeaderReader(buffer, enforceCasing, initialBufferSize);
    addCompletion(new ShutdownNotifier(this));
  }

  public HttpMessage readHeadersLoop(boolean doLookAhead)
  {
    HttpMessage result;
    while (true)
    {
      result = readHeaders(doLookAhead);

      // The loop stops on a request, on null, or once the state has left 0; only responses with a
      // status below 200 are read past. For example, a 100 response is logged and the next header
      // is read, while a 200 is returned.
      if (state != 0 || !(result instanceof HttpResponseHeader))
      {
        break;
      }
      HttpResponseHeader resp = (HttpResponseHeader) result;
      // Responses below 200 are interim and skipped
      if (resp.getStatusCode() >= 200)
      {
        break;
      }
      Logger.logLevel("Ignoring " + resp.getStatusLine() + " from " + source, 15, "OpRdHdrs");
    }
    return result;
  }

  @Override
  public PacketBase lookup(OctoBuffer fill)
  {
    PacketBase readChannel;
    // After shutdown the caller gets a NullChannel carrying this object's status instead of the
    // socket.
    if (isShutdown())
    {
      readChannel = new NullChannel(component, StatusFactory.fromContext(this));
    }
    else
    {
      if (fill != null)
      {
        // Parser state 3 means a chunked body is being read
        if (state == 1 && parser.getState() == 3)
        {
          boolean error;
          try
          {
            error = parser.readBody(new OctoBuffer(), 100) >= 0
                    && parser.readBody(new OctoBuffer(), 100) >= 0;
            if (error)
            {
              Logger.logLevel("Cannot extract socket from " + this + " because we're in the middle of a chunked message", 5, "OpRdHdrs");
            }
          }
          catch (ChainedException syntaxError)
          {
            Logger.logFull(syntaxError, "While trying to extract socket", 12, "OpRdHdrs");
            // A syntax error during the probe counts as a refusal, just like an unfinished chunk.
            error = true;
          }
          if (error)
          {
            // On refusal this object is still shut down with the superseded status, but the caller
            // gets a NullChannel with 40104 ("Protocol error.").
            shutdownWith(SOCKET_EXTRACTED_REASON);
            return new NullChannel(component, StatusFactory.createStatus(40104, "Cannot extract socket during chunked read"));
          }
        }
        // Bytes already buffered but not yet parsed go to the caller, so nothing read ahead from
        // the socket is lost when the caller takes over.
        fill.append((DataReader) buffer);
      }
      // State 2 is set first so isReady turns false. Then the listener and the read task are
      // withdrawn from the source, so this wrapper stops reading before the source is returned.
      state = 2;
      source.removeReadHandler(readListener);
      source.withdrawTask(readTask);
      registerTask(source);
      shutdownWith(SOCKET_EXTRACTED_REASON);
      readChannel = source;
    }
    return readChannel;
  }

  public void acceptHeaders(HttpMessage stuff)
  {
    // Lets a caller supply a message it has already parsed. The body state is entered only if the
    // parser accepted it while idle and now reports a nonzero state.
    boolean stateShift = parser.beginIfIdle(stuff);
    if (stateShift && parser.getState() != 0)
    {
      state = 1;
    }
  }

  /**
   * The handler must call readHeaders, readUpTo or removeReadHandler, which set handlerInvoked. If
   * it did none of these and did not replace itself, it is unset and read interest dropped, so a
   * handler that never consumes is not called again and again. Returns whether a handler was set.
   */
  private boolean invokeReadHandler()
  {
    boolean foundHandler = false;
    if (readHandler != null)
    {
      // A local copy lets the code detect by identity whether the handler installed a replacement
      // for itself during stop.
      Stoppable handler = readHandler;
      handlerInvoked = false;
      handler.stop();
      if (!handlerInvoked && handler == readHandler)
      {
        Logger.logLevel("Read handler " + handler + " did not justify invocation for " + this + " and will be unset", 5, "OpRdHdrs");
        readHandler = null;
        source.removeReadHandler(readListener);
      }
      // Returns true whenever a handler was present, even if it was just unset for doing nothing.
      foundHandler = true;
    }
    return foundHandler;
  }

  public HttpMessage readHeaders(boolean doLookAhead)
  {
    HttpMessage result;
    // Outside the header state this returns null without touching the parser.
    if (state != 0)
    {
      result = null;
    }
    else
    {
      // Counts as handler activity even if no complete header is available yet.
      handlerInvoked = true;
      try
      {
        result = parser.readHeader(doLookAhead);
      }
      catch (ChainedException syntaxError)
      {
        Logger.logLevel("Shutting down " + this + " due to bad header syntax: " + syntaxError.getMessage(), 15, "OpRdHdrs");
        // A malformed header shuts this object down with 40104 ("Protocol error.") and returns
        // null.
        shutdownWithCode(40104);
        return null;
      }
      if (result != null)
      {
        // A nonzero parser state after a header means a body follows. The pending flag then
        // records whether bytes beyond the header are already buffered.
        if (parser.getState() != 0)
        {
          state = 1;
        }
        hasPendingData = !buffer.isEmpty();
      }
      else
      {
        // No complete header yet. At end of input the state becomes 2. If the source is already
        // shut down, its status is posted with the tag "socket". Otherwise, leftover bytes that
        // never formed a header post 40103 ("Disconnected"). An empty buffer on a running source
        // posts nothing.
        hasPendingData = false;
        if (eofReached)
        {
          state = 2;
          if (source.isShutdown())
          {
            post(createTaggedShutdownRunnable(source, "socket"));
          }
          else if (!buffer.isEmpty())
          {
            post(createStatusRunnable(40103));
          }
        }
      }
    }
    return result;
  }

  @Override
  public int readUpTo(OctoBuffer fill, int maxLength)
  {
    int result = 0;
    // Returns -1 outside the body state, so header-phase callers see end of data.
    if (state != 1)
    {
      result = -1;
    }
    else if (maxLength >= 0)
    {
      // A negative maxLength skips the parser and returns 0.
      handlerInvoked = true;
      int read;
      try
      {
        read = parser.readBody(fill, maxLength);
      }
      catch (ChainedException syntaxError)
      {
        shutdownWithCode(40104);
        // After a body syntax error this object is shut down with 40104, and the result is still
        // 0.
        return result;
      }
      if (read > 0)
      {
        result = read;
      }
      else if (read < 0)
      {
        // A negative read from the parser means the body is finished. The state returns to
        // headers, the pending flag tells whether the next message's bytes are already buffered,
        // and -1 is returned.
        hasPendingData = !buffer.isEmpty();
        state = 0;
        result = -1;
      }
      else
      {
        // Zero bytes: the end-of-input handling mirrors readHeaders. The result is -1 only if the
        // parser then reports state 1; otherwise it is 0.
        hasPendingData = false;
        if (eofReached)
        {
          state = 2;
          if (source.isShutdown())
          {
            post(createTaggedShutdownRunnable(source, "socket"));
          }
          else if (!buffer.isEmpty())
          {
            post(createStatusRunnable(40103));
          }
          if (parser.getState() == 1)
          {
            result = -1;
          }
        }
      }
    }
    return result;
  }

  @Override
  public void removeReadHandler(Stoppable handler)
  {
    // Removal succeeds for null, for the current handler, or when none is set. The source listener
    // is removed only while the source is still active.
    if (handler == null || readHandler == handler || readHandler == null)
    {
      handlerInvoked = true;
      readHandler = null;
      if (source.isActive())
      {
        source.removeReadHandler(readListener);
      }
    }
    else
    {
      // A different handler's removal request is logged and the current handler stays.
      Logger.logLevel("Attempt to unset read handler " + handler + ", but current handler is " + readHandler, 5, "OpRdHdrs");
    }
  }

  @Override
  public void installReadHandler(Stoppable handler)
  {
    // Ignored once shut down, so no handler is installed on a dead stream.
    if (!isShutdown())
    {
      if (readHandler != null)
      {
        if (readHandler != handler)
        {
          Logger.logLevel(readHandler + " already interested in reading " + this + ". Discards in favor of " + handler, 5,
                          "OpRdHdrs");
        }
      }
      // The new handler replaces the old one. The listener is re-registered on the source, and the
      // worker is scheduled at once rather than waiting for new socket data.
      readHandler = handler;
      source.installReadHandler(readListener);
      worker.schedule();
    }
  }

  public int getState()
  {
    return state;
  }

  public Object getSourceProperty(int propId, Object fallback)
  {
    // Property queries go straight to the source's handleControl with the given fallback.
    return source.handleControl(propId, fallback);
  }

  @Override
  public boolean hasReadHandler()
  {
    return readHandler != null;
  }

  public HttpMessage readResponseHeaders()
  {
    // Skips interim responses without look-ahead.
    return readHeadersLoop(false);
  }

  public PeerSocket getSourceComponent()
  {
    return source;
  }

  public ComponentRoute getLocalComponent()
  {
    return source.getOutputStream();
  }

  public ComponentRoute getRemoteComponent()
  {
    return source.getInputStream();
  }

  public OperationReadHttpHeaders(final PacketBase source, boolean enforceCasing)
  {
    // Uses an initial parser buffer size of 65536.
    this(source, enforceCasing, 65536);
  }

  /**
   * The static accessors below give package classes, such as the tasks built with this object,
   * direct access to private fields and methods. They skip the state checks of the public methods.
   */
  static PacketBase sourceOf(OperationReadHttpHeaders operation)
  {
    return operation.source;
  }

  static void setPendingData(OperationReadHttpHeaders operation, boolean pending)
  {
    operation.hasPendingData = pending;
  }

  static int readChunk(OperationReadHttpHeaders operation, int maxLength)
  {
    return operation.readFromSource(maxLength);
  }

  static Stoppable readHandlerOf(OperationReadHttpHeaders operation)
  {
    return operation.readHandler;
  }

  static boolean eofReachedOf(OperationReadHttpHeaders operation)
  {
    return operation.eofReached;
  }

  static boolean invokeReadHandlerOf(OperationReadHttpHeaders operation)
  {
    return operation.invokeReadHandler();
  }

  static boolean hasEndedOf(OperationReadHttpHeaders operation)
  {
    return operation.hasEnded();
  }

  static Runnable takeOverTaskOf(OperationReadHttpHeaders operation, ShutdownState state, String message)
  {
    return operation.createTaggedShutdownRunnable(state, message);
  }

  static boolean pendingDataOf(OperationReadHttpHeaders operation)
  {
    return operation.hasPendingData;
  }

  static Stoppable readListenerOf(OperationReadHttpHeaders operation)
  {
    return operation.readListener;
  }

  static OctoThread2 workerOf(OperationReadHttpHeaders operation)
  {
    return operation.worker;
  }
}
