/*
 * A datagram socket for one peer port on a shared OctogramDispatcher. It wraps the dispatcher's
 * handler and accounts for four extra port bytes around each payload. The constructor registers
 * the peer port with the dispatcher, and transformStatus unregisters it on shutdown unless create
 * has handed the registration to a socket on another component. Parsing, matching and writing read
 * the port from the two bytes at length-2 and pass the remaining length-4 bytes to the
 * dispatcher's handler.
 */
package prirono;

import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

public final class DispatchedSocket extends DatagramSocketBase {
     final OctogramEndpoint peerKey;
     final OctogramDispatcher dispatcher;
     final int peerId;
     boolean initialized;
     /**
      * True while this socket holds the dispatcher registration for peerId and must unregister it
      * when its status changes.
      */
     boolean needsRelease;

     @Override
     protected int write(OctoBuffer buffer, int length, Object context) {
          Assert.checkAssertion(length >= 4);
          // The handler sees the length minus the four port bytes, and its result is combined with
          // the port read at length-2 through hashPair. For example, a length of 10 gives the
          // handler 6 bytes and reads the port at offset 8.
          return OctogramEndpoint.hashPair(this.dispatcher.handler.write(buffer, length - 4, context), buffer.readShortAt((long) (length - 2)));
     }

     @Override
     public DatagramSocketBase create(SyncTSComponent component, ResultListener listener) {
          this.component.checkWorkingThread(this);
          DispatchedSocket socket;
          if (!this.isRunning()) {
               Logger.logLevel((Object)("Cannot move " + this + ": our status is " + this.getStatusName()), 15, "socksys");
               socket = null;
          } else {
               socket = new DispatchedSocket(component, this.peerKey, this.dispatcher, true);
               socket.setListener((ResultListener)listener);
               // The new socket registered peerId with moved set to true, so this socket must not
               // unregister it when it shuts down with 40036.
               this.needsRelease = false;
               this.shutdownWithCode(40036);
          }

          return socket;
     }

     DispatchedSocket(SyncTSComponent component, OctogramEndpoint peerKey, OctogramDispatcher dispatcher, boolean moved) {
          super(component, peerKey);
          this.peerKey = peerKey;
          this.dispatcher = dispatcher;
          this.peerId = peerKey.port;
          // A moved socket whose dispatcher is already shut down takes over the dispatcher's
          // status instead of registering. If registration fails, the socket shuts down with 40106
          // and, because needsRelease is still false, does not unregister.
          if (moved && dispatcher.isShutdown()) {
               this.takeOverStatus((ShutdownState)dispatcher, "dispatcher");
          } else if (dispatcher.register(this.peerId, this, moved)) {
               this.needsRelease = true;
          } else {
               this.shutdownWithCode(40106);
          }

          // Set last, so any status change during construction skips the working-thread check in
          // transformStatus.
          this.initialized = true;
     }

     @Override
     public boolean receiveInto(Datagram datagram, OctoBuffer buffer, int offset, AbstractStreamFactory target) {
          boolean sent;
          if (target instanceof OctogramEndpoint) {
               OctogramEndpoint endpoint = (OctogramEndpoint)target;
               // Prepending the target port and then peerId puts peerId first and the target port
               // after it. The handler sends using the inner address, and the four prepended bytes
               // are skipped afterwards.
               buffer.prependShort(endpoint.port);
               buffer.prependShort(this.peerId);
               sent = this.dispatcher.handler.receiveInto(datagram, buffer, offset, endpoint.inner);
               buffer.skipBytes(4L);
          } else {
               Logger.logLevel((Object)("Cannot send from " + this.getEndpoint2() + " to " + target), 5, "socksys");
               sent = false;
          }

          return sent;
     }

     @Override
     protected AbstractStreamFactory parse(OctoBuffer buffer, int length, Object context) {
          Assert.checkAssertion(length >= 4);
          // The port comes from the two bytes at length-2, and the handler parses the remaining
          // length-4 bytes into the inner address.
          return new OctogramEndpoint(buffer.readShortAt((long) (length - 2)), this.dispatcher.handler.parse(buffer, length - 4, context));
     }

     @Override
     protected Object transformStatus(int code, Object reason) {
          if (this.initialized) {
               this.component.checkWorkingThread(this);
          }

          if (this.needsRelease) {
               this.dispatcher.unregister(this.peerId, this);
          }

          return super.transformStatus(code, reason);
     }

     @Override
     protected boolean handle(AbstractStreamFactory address, OctoBuffer buffer, int length, Object context) {
          boolean matches = false;
          if (address instanceof OctogramEndpoint) {
               OctogramEndpoint endpoint = (OctogramEndpoint)address;
               // Matches only endpoint addresses whose port equals the short at length-2 and whose
               // inner address the handler accepts for the first length-4 bytes; a buffer shorter
               // than 4 bytes never matches.
               if (length >= 4 && endpoint.port == buffer.readShortAt((long) (length - 2)) && this.dispatcher.handler.handle(endpoint.inner, buffer, length - 4, context)) {
                    matches = true;
               }
          }

          return matches;
     }

     @Override
     public AbstractStreamFactory getEndpoint2() {
          return this.peerKey;
     }

     @Override
     public ConfigElement getEndpoint() {
          return this.getEndpoint2();
     }

     @Override
     public int getAvailable(long time) {
          // With no handler, the socket reports 1000.
          return this.dispatcher.handler == null ? 1000 : this.dispatcher.handler.getAvailable(time);
     }
}
