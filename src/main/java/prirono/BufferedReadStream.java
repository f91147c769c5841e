package prirono;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Serves data held in buffer before reading from the inner route.
 */
public final class BufferedReadStream extends DelegatingChannel
    implements Runnable {

  private Stoppable readHandler;

  private DataReader buffer;

  // True when buffer is an OctoBuffer that may be appended to

  private boolean merged;

  @Override
  public void installReadHandler (final Stoppable d) {
    if (isShutdown() || d == readHandler) return;

    // Only one handler at a time; while data is buffered it is run through the balancer instead of
    // the inner route.
    Assert.logAssertion (readHandler == null);
    readHandler = d;
    if (buffer == null) inner.installReadHandler (readHandler);
    else {
      getComponent().scheduleMT (this);
    }
  }

  /**
   * Returns true when data itself was kept as the buffer, so the caller must not reuse it.
   */
  public boolean appendBuffer (final DataReader data, final boolean b,
               final OctoBuffer self) {
    boolean z2 = false;
    if (! (data.isEmpty() || isShutdown())) {
      if (buffer != null) {
        if (merged) ((OctoBuffer)buffer).appendFrom (data, data.size());
        else if (self != null && b) {
          Assert.checkAssertion (data == self);
          self.appendFrom (buffer);
          buffer = self;
          z2 = merged = true;
        }
        else {
          final OctoBuffer z3 = new OctoBuffer (data.size() + buffer.size());
          z3.appendFrom (data);
          z3.appendFrom (buffer);
          buffer = z3;
          merged = true;
        }
      } else {
        if (readHandler != null) {
          inner.removeReadHandler (readHandler);
          getComponent().scheduleMT (this);
        }

        if (b) {
          buffer = data;
          // Only self is an OctoBuffer that may be appended to, so merged is set only when data is
          // self.
          merged = self == data;
          z2 = true;
        }
        else {
          // When b is false the bytes are copied, leaving data with the caller.
          final OctoBuffer z3 = new OctoBuffer (data.size());
          z3.appendFrom (data);
          buffer = z3;
          merged = true;
        }
      }
    }

    return z2;
  }

   @Override
   public Object handleControl (final int i, final Object o) {
     switch (i) {
       case 16:
         // Control 16 adds the buffered byte count to the counter before passing it on.
         if (buffer != null) {
           ((int [])o)[0] += buffer.size();
         }

         break;
     }
     return inner.handleControl (i, o);
  }

  @Override
  public void run() {
    while (true) {
      if (! isActive() || readHandler == null) break;
      // The handler runs repeatedly while data is buffered, then is handed to the inner route.
      if (buffer != null) readHandler.stop();
      else {
        inner.installReadHandler (readHandler);
        break;
      }
    }
  }

  @Override
  public void removeReadHandler (final Stoppable xw1) {
    if (readHandler != null) { // null is accepted as well as the current handler
      Assert.checkAssertion (xw1 == null || xw1 == readHandler);
      readHandler = null;
      inner.removeReadHandler ((Stoppable) null);
    }
  }

  @Override
  public int readUpTo (final OctoBuffer z1, final int i) {
    final int bytesRead;
    if (buffer == null) bytesRead = this.inner.readUpTo (z1, i);
    else {
      bytesRead = z1.transferFrom (buffer, i);
      // An emptied buffer is dropped so the next read goes to the inner route.
      if (buffer.isEmpty()) buffer = null;
    }

    return bytesRead;
  }

  @Override
  public boolean isClosed() { return readHandler != null && isActive(); }

  public void append (final OctoBuffer z1) { appendBuffer (z1, true, z1); }
  @Override public String toString() { return inner + " (RBuffered)"; }

  public BufferedReadStream (final PacketBase lw1) { super (lw1); }
}
