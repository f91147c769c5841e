/*
 * Holds bytes handed in through appendBuffer ahead of the wrapped channel and serves reads from
 * them until they run out. Reads then go back to the inner channel. While bytes are held, the read
 * handler is taken off the inner channel and driven by run, which the component schedules. Once
 * the buffer is empty, run puts the handler back on the inner channel. The buffer, the merged flag
 * and readHandler are shared state that appendBuffer, readUpTo and run all change.
 */
package prirono;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class BufferedReadStream extends DelegatingChannel
    implements Runnable {

  /**
   * The one handler to notify of readable data, or null when none is installed.
   */
  private Stoppable readHandler;

  /**
   * Bytes still to be read before the inner channel, or null when none are held.
   */
  private DataReader buffer;

  // True when buffer is an OctoBuffer that may be appended to

  private boolean merged;

  @Override
  public void installReadHandler (final Stoppable handler) {
    // Installing the handler that is already installed does nothing, so the assertion below only
    // sees a real replacement.
    if (isShutdown() || handler == readHandler) return;

    Assert.logAssertion (readHandler == null);
    readHandler = handler;
    // With nothing buffered, the inner channel can notify the handler directly; otherwise run
    // feeds it from the buffer first.
    if (buffer == null) inner.installReadHandler (readHandler);
    else {
      getComponent().scheduleMT (this);
    }
  }

  /**
   * Returns true only when data itself was kept as or inside the buffer; the caller must then not
   * reuse it. Empty data, or a shut-down stream, stores nothing and returns false.
   */
  public boolean appendBuffer (final DataReader data, final boolean mayKeep,
               final OctoBuffer self) {
    boolean kept = false;
    if (! (data.isEmpty() || isShutdown())) {
      if (buffer != null) {
        // The buffer is already a private OctoBuffer, so data is appended to it in place.
        if (merged) ((OctoBuffer)buffer).appendFrom (data, data.size());
        else if (self != null && mayKeep) {
          // self must be the same object as data, so keeping self keeps the caller's bytes.
          Assert.checkAssertion (data == self);
          self.appendFrom (buffer);
          buffer = self;
          kept = merged = true;
        }
        else {
          // The copy is sized to hold both exactly: with 10 new and 30 held bytes it gets 40,
          // filled with data first and then the old bytes.
          final OctoBuffer copy = new OctoBuffer (data.size() + buffer.size());
          copy.appendFrom (data);
          copy.appendFrom (buffer);
          buffer = copy;
          merged = true;
        }
      } else {
        // This is the first time bytes are buffered, so the handler is moved off the inner channel
        // and run is scheduled to serve it.
        if (readHandler != null) {
          inner.removeReadHandler (readHandler);
          getComponent().scheduleMT (this);
        }

        if (mayKeep) {
          buffer = data;
          // A kept buffer can be appended to later only if it is the OctoBuffer self.
          merged = self == data;
          kept = true;
        }
        else {
          // When mayKeep is false the bytes are copied, leaving data with the caller.
          final OctoBuffer copy = new OctoBuffer (data.size());
          copy.appendFrom (data);
          buffer = copy;
          merged = true;
        }
      }
    }

    return kept;
  }

   @Override
   public Object handleControl (final int code, final Object argument) {
     switch (code) {
       // Code 16 adds the count of buffered bytes to the caller's int[0] before the inner channel
       // adds its own, so totals include unread buffered data.
       case 16:
         if (buffer != null) {
           ((int [])argument)[0] += buffer.size();
         }

         break;
     }
     return inner.handleControl (code, argument);
  }

  @Override
  public void run() {
    while (true) {
      // Stops when the stream is inactive or the handler has been removed meanwhile.
      if (! isActive() || readHandler == null) break;
      // While bytes are buffered, the handler is called again; it is expected to read them through
      // readUpTo.
      if (buffer != null) readHandler.stop();
      else {
        // Once the buffer is drained, notification goes back to the inner channel and the loop
        // ends.
        inner.installReadHandler (readHandler);
        break;
      }
    }
  }

  @Override
  public void removeReadHandler (final Stoppable handler) {
    if (readHandler != null) { // null is accepted as well as the current handler
      Assert.checkAssertion (handler == null || handler == readHandler);
      readHandler = null;
      // The inner channel's handler is cleared with null, since it may hold the handler that was
      // moved there.
      inner.removeReadHandler ((Stoppable) null);
    }
  }

  @Override
  public int readUpTo (final OctoBuffer dst, final int max) {
    final int bytesRead;
    if (buffer == null) bytesRead = this.inner.readUpTo (dst, max);
    else {
      // At most max bytes move from the buffer; the inner channel is not read in the same call
      // even when fewer remain.
      bytesRead = dst.transferFrom (buffer, max);
      // An emptied buffer is dropped so the next read goes to the inner route.
      if (buffer.isEmpty()) buffer = null;
    }

    return bytesRead;
  }

  @Override
  public boolean isClosed() { return readHandler != null && isActive(); }

  public void append (final OctoBuffer data) { appendBuffer (data, true, data); }
  @Override public String toString() { return inner + " (RBuffered)"; }

  public BufferedReadStream (final PacketBase socket) { super (socket); }
}
