/*
 * A stream socket that runs a packet protocol over a DatagramSocketBase. Datagrams from the remote
 * transport arrive in onResult, are decoded by the codec and fed to the stream. Packets the stream
 * emits reach onPacket, which writes them behind the base's header and sends them to the remote
 * address. The stream's state drives the socket: flush shuts the socket down with the stream's
 * error code, or schedules the SendTask when a registered handler or sink can make progress. A
 * socket can move to another component by building a copy that shares the stream, codec, addresses
 * and buffers; the old socket then forwards datagrams along its movedTo chain and shuts down with
 * 40036.
 */
package prirono;

import prirono.syncexec2.Action;
import prirono.syncexec2.ScheduledAction;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.StatusMessages;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.Attachable;
import prirono.util.ByteOrderUtil;
import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class OctostreamSocket extends AbstractSyncSocket implements Callback, PacketHandler, ResultListener, ComponentHolder {
     /**
      * Set when this socket has been replaced by a copy on another component; a socket with
      * movedTo set no longer processes datagrams itself.
      */
     private OctostreamSocket movedTo;
     private Connection2 sink;
     private WriteBufferedSocket sourceLink;
     private boolean eof;
     private final Runnable timeoutTask;
     private final ScheduledAction scheduler;
     private final ProtocolTransport localAddr;
     private final ProtocolTransport remoteAddr;
     private final Action closer;
     private final SocketSystem timing;
     /**
      * Set to 10005 for a socket built from a base, while a moved copy takes the stream's state at
      * the time of the move; onClosed skips draining when it is 10002.
      */
     private final int stateCode;
     /**
      * Holds one TimeoutTask2 per timer index; a deadline of Long.MAX_VALUE marks a cancelled
      * timer.
      */
     private TimeoutTask2[] touches;
     /**
      * scratch and outBuffer are shared with moved copies, so sendPacket on any copy overwrites
      * the same buffers.
      */
     private final OctoBuffer scratch;
     private final Datagram outBuffer;
     private final ConnectionControl stream;
     private final Named codec;
     private final DatagramSocketBase base;
     private boolean readRequested;
     private boolean writeRequested;

     private OctostreamSocket(OctostreamSocket source, SyncTSComponent component) {
          super(component);
          this.eof = false;
          this.timeoutTask = new DsocketCompletedListener(this);
          this.scheduler = new SendTask(this, this);
          this.closer = source.closer;
          this.stream = source.stream;
          this.codec = source.codec;
          this.localAddr = source.localAddr;
          this.remoteAddr = source.remoteAddr;
          this.timing = source.timing;
          this.scratch = source.scratch;
          this.outBuffer = source.outBuffer;
          // The copy starts with an empty timer array of the same length; completeMove later
          // copies the live deadlines into it.
          this.touches = new TimeoutTask2[source.touches.length];
          this.stateCode = this.stream.available();
          // Asserts that the source has not already moved.
          source.checkNotMoved();
          // A stream that changes component is released from the old one, and its handler is then
          // pointed at this copy.
          if (this.component != source.component) {
               this.stream.release();
          }

          this.stream.setHandler(this);
          // A socket with a closer, or one moving within the same component, reuses the base.
          // Otherwise the base is recreated in the new component with a temporary listener, and
          // the result can be null, which onClosed checks.
          if (this.closer != null) {
               this.base = source.base;
          } else if (source.base.component == component) {
               this.base = source.base;
          } else {
               TempReceiverSocket temp = new TempReceiverSocket(this);
               synchronized(temp) {
                    this.base = source.base.create(component, temp);
               }
          }

     }

     OctostreamSocket(DatagramSocketBase base, String name, ProtocolTransport localAddr, ProtocolTransport remoteAddr, Action closer) {
          super(base.component);
          this.eof = false;
          this.timeoutTask = new DsocketCompletedListener(this);
          this.scheduler = new SendTask(this, this);
          this.localAddr = localAddr;
          this.remoteAddr = remoteAddr;
          this.closer = closer;
          this.timing = this.component.getClockTimer().owner;
          this.stateCode = 10005;
          this.touches = new TimeoutTask2[10];
          this.scratch = new OctoBuffer();
          this.outBuffer = new Datagram(null);
          MessageFlags flags = new MessageFlags();
          flags.setLabel("local:" + localAddr + " remote:" + remoteAddr);
          // The priority is the configured proxy priority minus the local transport's depth, cast
          // to short.
          this.stream = ((PacketDescriptor) localAddr.protocolType).createPacket(this, name, flags, (short)(this.timing.proxyConfigOrDefault().priority() - localAddr.transport.getDepth()));
          this.codec = localAddr.protocolType;
          // Shifting a random long right by 5 gives a non-negative timeout below 2^59.
          this.stream.setTimeout(ByteOrderUtil.random.nextLong() >>> 5);
          this.base = base;
     }

     @Override
     public void onRange(int index, int delay) {
          // A delay of zero or less cancels the timer at index by marking its deadline
          // Long.MAX_VALUE and unscheduling it. A positive delay arms it at now plus delay; for
          // example, now 1000 and delay 250 give a deadline of 1250.
          if (delay <= 0) {
               if (index < this.touches.length && this.touches[index] != null) {
                    this.touches[index].deadline = Long.MAX_VALUE;
                    this.component.unschedule(this.touches[index]);
               }
          } else {
               this.touch2(index, this.component.now() + (long)delay);
          }

     }

     @Override
     public boolean writePacket(SyncTSComponent target, OctoBuffer buffer, ResultHandler handler) {
          boolean moved = false;
          this.component.checkWorkingThread(this);
          // Only sockets with a closer can move; a client end is shut down with 40025 and the call
          // returns false.
          if (this.closer == null) {
               Logger.logLevel((Object)("Attempt to move client-end " + this), 5, "octostrm");
               this.shutdownWithCode(40025);
          } else if (!this.isShutdown() && !this.base.isShutdown()) {
               if (this.movedTo != null) {
                    Logger.logLevel((Object)("Cannot move already-moved " + this), 5, "octostrm");
               } else {
                    this.clearInterests("moveComponent");
                    // Within the same component no copy is made, and the handler gets this socket
                    // directly.
                    if (this.component == target) {
                         handler.handle(buffer, this);
                         moved = true;
                    } else {
                         this.movedTo = new OctostreamSocket(this, target);
                         // The SessionRunnable completes the move on the target. This socket shuts
                         // down with 40036 whether or not the target accepts it, and if the target
                         // refuses, movedTo is cleared so onResult does not forward to a copy that
                         // never started.
                         if (target.scheduleMT(new SessionRunnable(this, handler, buffer))) {
                              this.shutdownWithCode(40036);
                              moved = true;
                         } else {
                              Logger.logLevel((Object)("Cannot move " + this + " to shut-down " + target), 15, "octostrm");
                              this.movedTo = null;
                              this.shutdownWithCode(40036);
                         }
                    }
               }
          } else {
               Logger.logLevel((Object)("Cannot move closed socket " + this), 15, "octostrm");
          }

          return moved;
     }

     @Override
     public void onClosed() {
          // A close while the stream is still running tries to let the stream finish elsewhere.
          // Unless the base is shut down or stateCode is 10002, the stream is flushed and
          // restarted; if it is still running, this socket moves to the socket system's sync
          // component to drain there.
          if (this.movedTo == null && StatusMessages.isRunningCode(this.stream.available())) {
               if (!this.base.isShutdown() && this.stateCode != 10002) {
                    this.stream.flushBuffer();
                    this.stream.start();
                    if (StatusMessages.isRunningCode(this.stream.available())) {
                         this.movedTo = new OctostreamSocket(this, this.timing.syncComponent);
                         // A null base means the datagram socket could not be moved, so the stream
                         // is reset and the socket closes without moving.
                         if (this.movedTo.base == null) {
                              Logger.logLevel((Object)("Shutting down " + this + ": cannot move dsocket " + this.base), 5, "socksys");
                              this.stream.resetState();
                              this.movedTo = null;
                         } else {
                              this.timing.syncComponent.scheduleMT(new ResultDispatcher2(this));
                         }
                    }
               } else {
                    this.stream.resetState();
               }
          }

          // Without a move, a socket with a closer runs it; otherwise this socket owns the base,
          // so it detaches from the base and shuts it down.
          if (this.movedTo == null) {
               if (this.closer != null) {
                    this.closer.run();
               } else {
                    this.base.setListener((ResultListener)null);
                    this.base.requestShutdown();
               }
          }

          this.updateHandler();
          // The sink gets the closed socket once and is then cleared.
          if (this.sink != null) {
               this.sink.handleResult(this);
               this.sink = null;
          }

          // Timers are unscheduled last, after the sink has received the closed socket.
          this.releaseTouches();
     }

     @Override
     public ComponentRoute getOutputStream() {
          return this.localAddr;
     }

     private static void copyTouches(OctostreamSocket from, OctostreamSocket to) {
          // Only indexes present in both arrays are copied, and only live deadlines go into empty
          // slots, so timers already armed on the target are kept.
          Assert.checkAssertion(from.touches.length >= to.touches.length);
          Assert.logAssertion(from.touches.length == to.touches.length);

          for(int i = 0; i < to.touches.length; ++i) {
               if (from.touches[i] != null) {
                    long deadline = from.touches[i].deadline;
                    if (deadline != Long.MAX_VALUE && to.touches[i] == null) {
                         to.touch2(i, deadline);
                    }
               }
          }

     }

     @Override
     public void onResult(ReceivedDatagram datagram) {
          Connection connection;
          if (this.movedTo != null) {
               OctostreamSocket current;
               // Follows the movedTo links to the newest socket and hands the datagram to it.
               for(current = this.movedTo; current.movedTo != null; current = current.movedTo) {
               }

               datagram.attach(current);
          } else {
               OctoBuffer data = datagram.getDataView();
               // Datagrams from any address other than the remote transport never reach the stream
               // and are recycled here.
               if (!datagram.equals(this.remoteAddr.transport)) {
                    if (!data.isEmpty()) {
                         if (this.timing.config.logEnabled) {
                              Logger.logWithSource("Rejecting " + datagram + ": Not our conversation partner", (String)null, 15, "octostrm");
                         }

                         data.reset();
                         this.base.writeHeader(data);
                         datagram.parse(data);
                    }

                    datagram.recycle();
               } else if (data.isEmpty()) {
                    if (this.timing.config.logEnabled) {
                         Logger.logLevel((Object)("Empty packet (generic RESET) received by " + this), 15, "octostrm");
                    }

                    this.stream.resetState();
                    this.shutdownWithCode(40024);
               } else if (StatusMessages.isErrorCode(this.stream.available())) {
                    if (this.timing.config.logEnabled) {
                         Logger.logLevel((Object)("Rejecting " + datagram + ": We have shut down"), 15, "octostrm");
                    }

                    data.reset();
                    datagram.parse(data);
                    datagram.recycle();
               } else {
                    try {
                         // A packet the codec cannot decode is recycled and dropped without
                         // affecting the stream.
                         connection = this.codec.openConnection(data, EndPoint.ANY_V4, EndPoint.ANY_V4);
                    } catch (ChainedException e) {
                         if (this.timing.config.logEnabled) {
                              Logger.logWithSource("Ignoring packet received by " + this + ": " + e, (String)null, 15, "octostrm");
                         }

                         datagram.recycle();
                         return;
                    }

                    datagram.recycle();
                    this.stream.setListener(connection);
                    this.flush();
               }
          }

     }

     private void sendPacket(Connection connection) {
          // The scratch buffer is reset for each send, then filled with the base's header followed
          // by the encoded packet, and sent from offset 0 to the remote transport.
          this.scratch.reset();
          this.base.writeHeader(this.scratch);
          this.codec.readInto(connection, this.scratch);
          this.base.receiveInto(this.outBuffer, this.scratch, 0, this.remoteAddr.transport);
     }

     @Override
     protected void onShutdown() {
          this.stream.flushBuffer();
     }

     static void setSink(OctostreamSocket socket, Connection2 sink) {
          socket.sink = sink;
     }

     @Override
     public int write(byte[] bytes, int offset, int length) {
          int written = 0;
          // writeRequested is set even when the stream is not yet connected, in which case the
          // call returns 0; a shut-down socket or a zero length also returns 0 without setting it.
          if (!this.isShutdown() && length != 0) {
               this.writeRequested = true;
               if (this.stream.isConnected()) {
                    written = this.stream.write(bytes, offset, length);
               }
          }

          return written;
     }

     void attachSink(Connection2 sink) {
          // A sink can be attached only once. On a socket that is already shut down, the sink gets
          // the result immediately instead of being stored.
          Assert.checkAssertion(this.sink == null);
          if (this.isShutdown()) {
               sink.handleResult(this);
          } else {
               sink.attach(this, "octostrm");
               this.sink = sink;
          }

     }

     @Override
     public int writeFromLimit(DataReader reader, int limit) {
          int written = 0;
          if (!this.isShutdown() && !reader.isEmpty() && limit != 0) {
               this.writeRequested = true;
               if (this.stream.isConnected()) {
                    written = this.stream.readInto(reader, limit);
               }
          }

          return written;
     }

     void touch2(int index, long deadline) {
          if (StatusMessages.isErrorCode(this.stream.available())) {
               Logger.logLevel((Object)("touch(" + index + ") called when scsi is shut down!"), 5, "octostrm");
          } else {
               // An index beyond the array grows it to index+2 slots; for example, index 12 on 10
               // slots gives 14. Each index keeps one reusable task, whose deadline is updated and
               // rescheduled.
               if (index >= this.touches.length) {
                    TimeoutTask2[] grown = new TimeoutTask2[index + 2];
                    System.arraycopy(this.touches, 0, grown, 0, this.touches.length);
                    this.touches = grown;
               }

               TimeoutTask2 task = this.touches[index];
               if (task == null) {
                    TimeoutTask2[] tasks = this.touches;
                    task = new TimeoutTask2(this, index);
                    tasks[index] = task;
               }

               SyncTSComponent owner = this.component;
               task.deadline = deadline;
               owner.scheduleAfterSlices(deadline, 0, task);
          }

     }

     @Override
     public boolean isBusy() {
          // Busy means a closer is present.
          return this.closer != null;
     }

     @Override
     public String toString() {
          return (this.isShutdown() ? "shut-down " : "") + "OctostreamSocket " + this.localAddr + " --> " + this.remoteAddr;
     }

     private void completeMove(OctostreamSocket previous) {
          // Only a socket without a closer owns its base, so only such a socket becomes the base's
          // listener and adds the timeout completion.
          if (this.closer == null) {
               this.base.setListener((ResultListener)this);
               this.base.addCompletion(this.timeoutTask);
          }

          this.checkNotMoved();
          // A running copy inherits the previous socket's live timers and is flushed at once, so
          // work the stream is ready for gets scheduled.
          if (this.isRunning()) {
               copyTouches(previous, this);
               this.flush();
          }

     }

     private void checkNotMoved() {
          if (this.movedTo != null) {
               Assert.checkAssertion(false, this + " in " + this.component + " has moved to " + this.movedTo.component);
          }

     }

     void deliver(Connection connection) {
          this.stream.setListener(connection);
          this.flush();
     }

     @Override
     protected Object transformStatus(int code, Object reason) {
          return super.transformStatus(code, reason);
     }

     @Override
     public ResultListener asListener() {
          return this;
     }

     // The socket is the listener of its own datagrams, as in asListener.
     @Override
     public ResultListener getConnection() {
          return this;
     }

     void release() {
          if (this.timeoutTask != null) {
               this.base.removeCompletion(this.timeoutTask);
          }

     }

     private void releaseTouches() {
          for(int i = 0; i < this.touches.length; ++i) {
               if (this.touches[i] != null) {
                    this.component.unschedule(this.touches[i]);
               }
          }

     }

     @Override
     public int readUpTo(OctoBuffer buffer, int limit) {
          boolean endReached = true;
          int count = 0;
          // Returns -1 once the socket is shut down or after the stream has reported end of data,
          // which eof latches; a stream that is not readable yields 0. readRequested is set for
          // any positive limit.
          if (this.isShutdown()) {
               count = -1;
          } else {
               if (limit > 0) {
                    this.readRequested = true;
               }

               if (this.eof) {
                    count = -1;
               } else if (this.stream.isReadable()) {
                    count = this.stream.writeFrom(buffer, limit);
                    this.eof = (count == -1 ? endReached : false) | this.eof;
               }
          }

          return count;
     }

     static void runFlush(OctostreamSocket socket) {
          socket.flush();
     }

     private void flush() {
          this.checkNotMoved();
          int state = this.stream.available();
          // An error state in the stream becomes this socket's shutdown code; otherwise handlers
          // are scheduled if they can make progress.
          if (StatusMessages.isErrorCode(state)) {
               this.shutdownWithCode(state);
          } else {
               this.updateHandler();
          }

     }

     /** Runs the handlers the stream is ready for, then checks the stream again. */
     void flushOutBuffer() {
          while (this.dispatch(this.stream.isReadable(), this.stream.isConnected()));
          this.flush();
     }

     static ConnectionControl streamOf(OctostreamSocket socket) {
          return socket.stream;
     }

     @Override
     public int getBufferSize() {
          int size = this.stream.position();
          // A stream position of zero or less falls back to 1024.
          return size <= 0 ? 1024 : size;
     }

     /** As much as the socket takes at once: its buffer size. */
     @Override
     public int available() {
          return this.getBufferSize();
     }

     static Connection2 sinkOf(OctostreamSocket socket) {
          return socket.sink;
     }

     static boolean dispatchOn(OctostreamSocket socket, ShutdownState state, String reason) {
          return socket.takeOverStatus(state, reason);
     }

     @Override
     public void onPacket(Connection connection) {
          // When configured to send from another thread and this socket is not on the sync
          // component, sending is queued on the sync component through DeliverRunner; otherwise
          // the packet is sent at once.
          if (this.timing.config.sendInOtherThread && this.component != this.timing.syncComponent) {
               this.timing.syncComponent.scheduleMT(new DeliverRunner(this, connection));
          } else {
               this.sendPacket(connection);
          }

     }

     static void sendPacketOf(OctostreamSocket socket, Connection connection) {
          socket.sendPacket(connection);
     }

     static DatagramSocketBase baseOf(OctostreamSocket socket) {
          return socket.base;
     }

     @Override
     public void bindSocket(PacketBase socket) {
          // Only a WriteBufferedSocket is kept; any other socket is ignored.
          if (socket instanceof WriteBufferedSocket) {
               this.sourceLink = (WriteBufferedSocket)socket;
          }

     }

     @Override
     public Object handleControl(int option, Object value) {
          // A shut-down socket answers every option with null.
          return this.isShutdown() ? null : this.stream.getOption(option, value);
     }

     static OctostreamSocket movedToOf(OctostreamSocket socket) {
          return socket.movedTo;
     }

     void flushOut() {
          // A stream shutdown is requested only while the socket is running.
          if (this.isRunning()) {
               this.stream.shutdown();
          }

     }

     @Override
     public long currentTime() {
          return this.component.now();
     }

     @Override
     protected void updateHandler() {
          // Schedules the SendTask only when it is not already pending, and only when a registered
          // reader, writer or sink finds the stream readable, connected or open, respectively.
          if (!this.scheduler.isPending() && !this.isShutdown() && (this.readHandler != null && this.stream.isReadable() || this.writeHandler != null && this.stream.isConnected() || this.sink != null && this.stream.isOpen())) {
               this.scheduler.schedule();
          }

     }

     @Override
     public ConfigElement getEndpoint() {
          return this.localAddr;
     }

     static Action linkOf(OctostreamSocket socket) {
          return socket.closer;
     }

     static void moveLink(OctostreamSocket socket, OctostreamSocket previous) {
          socket.completeMove(previous);
     }

     static Runnable timeoutOf(OctostreamSocket socket) {
          return socket.timeoutTask;
     }

     static void sendVia(OctostreamSocket socket, Connection connection) {
          socket.sendPacket(connection);
     }

     @Override
     public ComponentRoute getInputStream() {
          return this.remoteAddr;
     }

     @Override
     public SyncTSComponent getSyncComponent() {
          return this.component;
     }
}
