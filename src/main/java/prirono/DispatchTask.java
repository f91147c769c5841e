/*
 * Defers one datagram: run passes the stored DatagramSocketBase to the owner's handleDatagram.
 */
package prirono;

public class DispatchTask
   implements Runnable
{
   @Override
   public void run () {
      owner.handleDatagram(event);
   }
   private final DatagramSocketBase event;

   final FreshDatagramHandler owner;

   DispatchTask (FreshDatagramHandler z, DatagramSocketBase p) {
      owner = z;
      event = p;
   }
}
