/*
 * Tracks four handler slots and an interest mask for a selector-style socket, and runs the
 * handlers that match the ready operations set by setReadyOps. Changes to the mask go through
 * updateInterest, which calls the subclass's applyInterest only when the mask actually changes,
 * while shutdown always applies an empty mask. dispatch checks the slots in the order accept,
 * connect, read, write. Read and write handlers must report progress through addReadyFlags, or
 * they are dropped.
 */
package prirono;

import prirono.syncexec2.CompletableBase;
import prirono.syncexec2.ComponentOwner;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.CharArray;

/**
 * Keeps one handler per interest bit and passes interest changes to applyInterest. installWriteHandler
 * and removeWriteHandler manage the write slot (bit 8), while installReadHandler and removeReadHandler
 * manage the read slot (bit 4).
 */
public abstract class SelectableSocket extends CompletableBase implements ComponentOwner, TagMarker {
     /**
      * Progress bits reported through addReadyFlags by the read or write handler currently
      * running; reset to 0 before each such handler runs.
      */
     private int readyFlags;
     private Stoppable readHandler = null;
     private Callback2 writeHandler = null;
     private Runnable acceptHandler = null;
     private Runnable connectHandler = null;
     /**
      * The ready operations from the last setReadyOps call, using the same bit values as interest.
      */
     private int readyOps = 0;
     // Interest bits: 1 accept, 2 connect, 4 read, 8 write.
     private int interest = 0;
     /**
      * Set by shutdown. Afterwards, read and write handlers can no longer be installed, while
      * accept and connect handlers still can.
      */
     private boolean closed = false;
     private final SyncTSComponent component;

     public final void setReadyOps(int readyOps) {
          this.readyOps = readyOps;
     }

     public final void shutdown() {
          this.closed = true;
          this.acceptHandler = null;
          this.connectHandler = null;
          this.readHandler = null;
          this.writeHandler = null;
          this.interest = 0;
          // applyInterest(0) is called even when the mask was already 0.
          this.applyInterest(this.interest);
     }

     public final void removeReadHandler(Stoppable handler) {
          this.warnDeregister(this.readHandler, handler, "reading");
          this.readHandler = null;
          // -5 clears only bit 4; for example, an interest of 13 (accept, read, write) becomes 9.
          this.updateInterest(this.interest & -5);
     }

     public final void dispatch() {
          Stoppable reader;
          if (this.acceptHandler != null && (this.readyOps & 1) != 0) {
               this.acceptHandler.run();
          }

          if (this.connectHandler != null && (this.readyOps & 2) != 0) {
               this.connectHandler.run();
          }

          if (this.readHandler != null && (this.readyOps & 4) != 0) {
               reader = this.readHandler;
               this.readyFlags = 0;
               reader.stop();
               // A read handler that neither reported bit 4 nor replaced or removed itself is
               // treated as spinning.
               if ((this.readyFlags & 4) == 0 && this.readHandler == reader) {
                    Logger.logLevel(reader + " was run for reading, but did nothing (only " + this.readyFlags + ") to justify it. Busy loop threatens!", 5, "OSK2");
                    // The handler is dropped here together with the read interest bit.
                    this.readHandler = null;
                    this.updateInterest(this.interest & -5);
               }
          }

          if (this.writeHandler != null && (this.readyOps & 8) != 0) {
               Callback2 writer = this.writeHandler;
               this.readyFlags = 0;
               writer.invoke();
               // The same check applies to the writer with bit 8; -9 clears only that bit, so an
               // interest of 13 becomes 5.
               if ((this.readyFlags & 8) == 0 && this.writeHandler == writer) {
                    Logger.logLevel(writer + " was run for writing, but did nothing (only " + this.readyFlags + ") to justify it. Busy loop threatens!", 5, "OSK2");
                    this.writeHandler = null;
                    this.updateInterest(this.interest & -9);
               }
          }

     }

     public SelectableSocket(SyncTSComponent component) {
          this.component = component;
     }

     public final String describe() {
          CharArray text = new CharArray(this + "\ninterest: " + this.interest + ", ready: " + this.readyOps);
          if (this.readHandler != null) {
               text.appendText("\nreadHandler: ").appendObject(this.readHandler);
          }

          if (this.writeHandler != null) {
               text.appendText("\nwriteHandler: ").appendObject(this.writeHandler);
          }

          if (this.acceptHandler != null) {
               text.appendText("\nacceptHandler: ").appendObject(this.acceptHandler);
          }

          if (this.connectHandler != null) {
               text.appendText("\nconnectHandler: ").appendObject(this.connectHandler);
          }

          return text.toString();
     }

     private void warnDeregister(Object current, Object handler, String what) {
          // Warns only when a specific handler is named and a different one holds the slot; the
          // caller clears the slot in every case.
          if (handler != null && current != handler && current != null) {
               Logger.logLevel("Attempt to deregister " + handler + " for interest " + what + ", but current handler is " + current, 138, "OSK2");
          }

     }

     private void warnReplace(Object current, Object handler, String what) {
          // Installing the same handler again is silent; replacing a different one logs a warning
          // and still replaces it.
          if (current != null && current != handler) {
               Logger.logLevel(current + " already interested in " + what + ". Discards in favor of " + handler, 5, "OSK2");
          }

     }

     public final void addReadyFlags(int flags) {
          this.readyFlags |= flags;
     }

     public final void clearConnectHandler(Runnable handler) {
          this.warnDeregister(this.connectHandler, handler, "connect");
          this.connectHandler = null;
          this.updateInterest(this.interest & -3);
     }

     public final boolean checkNoInterests(String operation) {
          boolean hadInterests;
          // Returns true after logging the socket's state and shutting it down when any interest
          // is live, and false otherwise.
          if (this.interest == 0) {
               hadInterests = false;
          } else {
               Logger.logLevel(this.describe(), 15, "OSK2");
               Logger.logLevel("Attempt " + operation + " on socket with live interests", 5, "OSK2");
               this.shutdown();
               hadInterests = true;
          }

          return hadInterests;
     }

     private void updateInterest(int newInterest) {
          // Unchanged masks are skipped, so applyInterest is called only for real changes.
          if (newInterest != this.interest) {
               this.interest = newInterest;
               this.applyInterest(this.interest);
          }

     }

     @Override
     public final SyncTSComponent getComponent() {
          return this.component;
     }

     public final int getReadyOps() {
          return this.readyOps;
     }

     public final void clearAcceptHandler(Runnable handler) {
          this.warnDeregister(this.acceptHandler, handler, "accepting");
          this.acceptHandler = null;
          this.updateInterest(this.interest & -2);
     }

     public final void setConnectHandler(Runnable handler) {
          this.warnReplace(this.connectHandler, handler, "connect");
          this.connectHandler = handler;
          this.updateInterest(this.interest | 2);
     }

     public final void installWriteHandler(Callback2 handler) {
          // Ignored after shutdown, so a closed socket never regains write interest;
          // installReadHandler does the same for read interest.
          if (!this.closed) {
               this.warnReplace(this.writeHandler, handler, "writing");
               this.writeHandler = handler;
               this.updateInterest(this.interest | 8);
          }

     }

     public final void setAcceptHandler(Runnable handler) {
          this.warnReplace(this.acceptHandler, handler, "accepting");
          this.acceptHandler = handler;
          this.updateInterest(this.interest | 1);
     }

     public final void removeWriteHandler(Callback2 handler) {
          this.warnDeregister(this.writeHandler, handler, "writing");
          this.writeHandler = null;
          this.updateInterest(this.interest & -9);
     }

     public final void installReadHandler(Stoppable handler) {
          if (!this.closed) {
               this.warnReplace(this.readHandler, handler, "reading");
               this.readHandler = handler;
               this.updateInterest(this.interest | 4);
          }

     }

     protected abstract void applyInterest(int interest);

     public boolean isClosed() {
          return (this.interest & 4) != 0;
     }

     public final int getInterest() {
          return this.interest;
     }

     public final boolean isWriting() {
          return (this.interest & 8) != 0;
     }
}
