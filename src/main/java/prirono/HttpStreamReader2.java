/*
 * Wraps a source endpoint and caps how many bytes can be read from it at limit. A negative limit
 * means there is no cap. Reads pass through readUpTo, which counts bytes and shuts the reader down
 * with a code when the cap is reached or the source ends. One internal handler stays bound to the
 * source while readers come and go. The closed flag marks the end only for unlimited streams.
 */
package prirono;

import prirono.syncexec2.MappedComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

public final class HttpStreamReader2 extends MappedComponent
    implements ConnectionEndpoint {

  private ConnectionEndpoint source;
  private long limit; // negative if unlimited
  private boolean closed = false;

  /**
   * Bound to the source in place of the caller's handler, so the source always calls back into
   * this reader.
   */
  private final Stoppable defaultHandler = new WriteTask (this);
  private Stoppable readHandler = null;
  private long bytesRead;

  public HttpStreamReader2 (final SyncTSComponent comp, final ConnectionEndpoint endpoint,
                    final long lim) {
    super (comp);
    source = endpoint;
    limit = lim;

    registerTask (endpoint);

    post (new FlushTask (this));
  }

  @Override
  public void installReadHandler (final Stoppable handler) {
    if (isShutdown()) return;

    if (readHandler != null && readHandler != handler) {
      Logger.logLevel (readHandler + " already interested in reading " + this +
               ". Discards in favor of " + handler, 5, "httpstream");
    }

    readHandler = handler;
    // An unlimited stream counts as open again as soon as a reader shows interest.
    if (limit < 0) closed = false;
    bindHandler (source, defaultHandler);
  }

  @Override
  public int readUpTo (final OctoBuffer dst, final int max) {
    if (isShutdown()) return -1;

    // Remaining bytes, capped at max: limit 1000, 900 read, max 500 gives 100. The int cast cannot
    // overflow because the result is at most max.
    final int toRead = limit >= 0 ? (int)Math.min (limit - bytesRead, max) : max;
    // Gives 0 once the cap is reached, without touching the source.
    if (toRead <= 0) return 0;

    final int count = source.readUpTo (dst, toRead);
    if (count < 0) {
      // End of source before the cap is reached is shut down with 40103; an unlimited stream ends
      // normally with 40001 and releases the source.
      if (limit >= 0) shutdownWithCode (40103);
      else {
        shutdownWithCode (40001);
        unbindHandler (source, defaultHandler);
      }
    }
    else {
      bytesRead += count;
      // Hitting the cap exactly ends the stream normally; with limit 1000, a read that brings
      // bytesRead from 900 to 1000 triggers it.
      if (bytesRead == limit) {
        shutdownWithCode (40001);
        unbindHandler (source, defaultHandler);
      }

      return count;
    }

    return 0;
  }

  @Override
  public void removeReadHandler (final Stoppable handler) {
    // A null handler, the current handler, or no current handler all clear it; any other handler
    // is only logged.
    if (handler == null || readHandler == handler || readHandler == null) {
      readHandler = null;
      if (limit < 0) closed = true;
      else if (source.atEnd()) unbindHandler (source, defaultHandler);
    }
    else {
      Logger.logLevel ("Attempt to unset read handler " + handler +
                   ", but current handler is " + readHandler, 5, "httpstream");
    }
  }

  @Override
  public boolean atEnd() { return closed || (limit >= 0 && bytesRead >= limit); }
  @Override
  public int readBytes (final OctoBuffer dst) { return readUpTo (dst, 100 * 1000); }

  static Stoppable getReadHandlerOf (final HttpStreamReader2 reader) { return reader.readHandler; }

  static void setReadHandlerOf (final HttpStreamReader2 reader, final Stoppable handler) { reader.readHandler = handler; }
}
