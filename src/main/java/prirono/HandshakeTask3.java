/*
 * Runs one handshake on a connection. It sends owner.data, reads until enough bytes for the
 * expected prefix are buffered, and then checks that the buffer starts with the owner's source
 * bytes. start registers write and read handlers for whatever cannot complete at once and arms a
 * 3000 ms timeout. invoke continues sending and stop continues reading, and each calls
 * tryHandshake when its part is done. On success the owner's next handler receives the remaining
 * buffer; on failure, finish passes it a null buffer with either the connection or a NullChannel
 * carrying the failure status.
 */
package prirono;

import prirono.syncexec2.Status;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.StatusFactory;
import prirono.syncexec2.SyncStatus;
import prirono.util.OctoBuffer;

public final class HandshakeTask3 implements Stoppable, Callback2, Runnable {

    public boolean tryHandshake() {
        boolean result = true;
          // Proceeds only when the read target is met (pending at or below limit) and nothing of
          // owner.data remains to be sent. Otherwise it returns false, which makes start arm the
          // timeout.
          if (this.pending <= this.limit && this.remaining <= 0) {
               // Cancels the scheduled timeout and withdraws this task from the connection before
               // deciding the outcome.
               this.connection.getComponent().unschedule(this);
               this.connection.withdrawTask((Runnable)this);
               if (this.connection.isShutdown()) {
                    this.finish(StatusFactory.fromContextNamed(this.connection, "socket"), false);
               } else if (this.buffer.startsWith(ByteArraySource.sourceOf(this.owner))) {
                    this.buffer.skipBytes((long) ByteArraySource.sourceOf(this.owner).length);
                    ByteArraySource.nextOf(this.owner).handle(this.buffer, this.connection);
               } else {
                    Logger.logLevel((Object)("Rejecting " + this.connection.getOutputStream() + " <-- " + this.connection.getInputStream() + ": bad " + ByteArraySource.nameOf(this.owner) + " handshake " + this.buffer.previewString(40)), 15, "Sock3Hand");
                    this.finish(StatusFactory.createStatus(40104, "Bad " + ByteArraySource.nameOf(this.owner) + " handshake"), true);
               }
          } else {
               result = false;
          }

          return result;
     }

     private void finish(Status status, boolean replaceConnection) {
          // The closed flag makes finish act only once, whether the timeout or a failed check
          // reaches it first.
          if (!this.closed) {
               this.closed = true;
               PacketBase target = this.connection;
               // When the connection is replaced, the next handler gets a NullChannel carrying the
               // failure status, and the same status is registered on the real connection.
               if (replaceConnection) {
                    target = new NullChannel(this.connection.getComponent(), status, this.connection.getOutputStream(), this.connection.getInputStream());
                    this.connection.register(SyncStatus.of(status));
               }

               ByteArraySource.nextOf(this.owner).handle((OctoBuffer)null, target);
          }

     }

     private boolean readChunk() {
          // Sends the next part of owner.data starting at readOffset and returns true once all of
          // it has been written. A partial write leaves the rest for the next write-ready call.
          int count = this.connection.write(this.owner.data, this.readOffset, this.remaining);
          this.readOffset += count;
          this.remaining -= count;
          return this.remaining <= 0;
     }

     HandshakeTask3(ByteArraySource owner, OctoBuffer buffer, PacketBase connection) {
          this.owner = owner;
          this.readOffset = 0;
          // limit counts bytes beyond the prefix that may stay unread. With a source length of 4,
          // an offset of 2, an owner.length of 10 and an empty buffer, limit is 8 and pending is
          // 14, so reading is done once 6 bytes have arrived.
          this.limit = Math.max(0, owner.length - owner.offset);
          this.buffer = buffer;
          this.connection = connection;
          this.remaining = owner.data != null ? owner.data.length : 0;
          this.pending = Math.max(0, ByteArraySource.sourceOf(owner).length + owner.offset + this.limit - this.buffer.size());
     }

     @Override
     public void stop() {
          // Runs on read readiness, because installReadHandler fills the socket's read slot.
          if (this.writeChunk()) {
               // Read interest is dropped as soon as the read target is met; tryHandshake still
               // waits if sending is unfinished.
               this.connection.removeReadHandler((Stoppable)this);
               this.tryHandshake();
          }

     }

     private boolean writeChunk() {
          boolean done = false;
          int count = this.connection.readUpTo(this.buffer, this.pending);
          // A negative count means the stream has ended, so the connection is shut down and the
          // read is not counted as done.
          if (count < 0) {
               this.connection.shutdown();
          } else {
               this.pending -= count;
               if (this.pending <= this.limit) {
                    done = true;
               }
          }

          return done;
     }

     @Override
     public void run() {
          this.connection.getComponent().unschedule(this);
          // On timeout, a connection that is still running is finished with TIMEOUT and replaced;
          // a connection already shut down reports its own status.
          if (this.connection.isRunning()) {
               this.finish(StatusCodes.TIMEOUT, true);
          } else {
               this.finish(StatusFactory.fromContextNamed(this.connection, "socket"), false);
          }

     }

     void start() {
          // Reserves room for the whole expected read up front.
          this.buffer.reserve(this.pending);
          // installWriteHandler fills the write slot, so invoke runs on write readiness until
          // owner.data is sent.
          if (this.owner.data != null && !this.readChunk()) {
               this.connection.installWriteHandler((Callback2)this);
          }

          if (!this.writeChunk()) {
               this.connection.installReadHandler((Stoppable)this);
          }

          // Not finished yet: the 3000 ms timeout calls run unless the handlers complete first.
          if (!this.tryHandshake()) {
               this.connection.getComponent().scheduleAfterDelay(3000L, this);
               this.connection.runOrDefer((Runnable)this);
          }

     }

     @Override
     public void invoke() {
          // Once everything is sent, the write handler is removed and the handshake check is
          // tried, since the read side may already be done.
          if (this.readChunk()) {
               this.connection.removeWriteHandler((Callback2)this);
               this.tryHandshake();
          }

     }

     final ByteArraySource owner;
     int readOffset;
     final int limit;
     final OctoBuffer buffer;
     final PacketBase connection;
     /**
      * Bytes of owner.data still to be sent.
      */
     int remaining;
     /**
      * Bytes still to be read; reading is done once this falls to limit or below.
      */
     int pending;
     private boolean closed;
}
