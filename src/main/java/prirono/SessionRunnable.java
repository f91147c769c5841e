/*
 * Deferred step on an OctostreamSocket: calls moveLink with the socket's moved-to target and the
 * socket itself, then passes the buffer and that target to the ResultHandler.
 */
package prirono;

import prirono.util.OctoBuffer;

public class SessionRunnable implements Runnable
 {
  final OctostreamSocket owner;
  private final ResultHandler target;
  private final OctoBuffer buffer;

  @Override
public void run()
   {
    OctostreamSocket.moveLink(OctostreamSocket.movedToOf(owner),owner);
    target.handle(buffer,OctostreamSocket.movedToOf(owner));
   }

  SessionRunnable(final OctostreamSocket socket,final ResultHandler handler,final OctoBuffer buffer)
   {
    owner=socket;
    target=handler;
    this.buffer=buffer;
   }
 }
