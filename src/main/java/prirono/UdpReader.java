/*
 * UDP socket whose reader loop takes datagrams from a port until reading fails or the socket is
 * closing. Each packet uses a pooled datagram and is handed to the port. It is then timestamped,
 * checked for a valid length and passed to receive. stop() sets closing before closing the port,
 * so the read failure this causes ends the loop quietly. Outgoing data is placed in a reusable
 * datagram and sent with a timed send.
 */
package prirono;

import java.io.IOException;
import java.io.InterruptedIOException;

import prirono.syncexec2.StatusFactory;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;

public final class UdpReader extends UdpSocket implements ThrowingRunnable {
  UdpReader(SyncTSComponent runner, UdpAddress address, DatagramPort port0) {
    super(runner, address);
    handler = port0;
    activate();
  }

  private
  boolean readPacket() {
    ReceivedDatagram datagram = ReceivedDatagram.obtain();
    try {
      Datagram packet = datagram.getDataReader();
      handler.sendPacket(packet);

      /* Time of packet */
      long nanotime = System.nanoTime();
      byte[] buffer = packet.getData();
      int packetLength = packet.getLength();
      EndPoint from = packet.getAddress();

      // A length outside 0 to buffer.length is logged and dropped, and reading continues.
      if (packetLength >= 0 && packetLength <= buffer.length)
        receive(datagram, nanotime, buffer, packetLength, from);
      else
        Logger.logSummary("Ignoring UDP packet from "+from+" with putative length "+packetLength, 10, "odsf2udp", "Bad UDP packet length");
      return true;
    } catch (InterruptedIOException t) {
      // The pooled datagram is recycled on both failure paths; on success it goes to receive.
      datagram.recycle();
      // An interrupt while closing ends the loop. Otherwise it is logged, the pending operation is
      // rejected and reading continues.
      if (closing) /* An expected interruption */
        return false;
      else {
    	  Logger.logFull(t, "UDP socket interrupted:", 5, "odsf2udp");
          handler.rejectOperation();
          return true;
      }
    } catch (IOException t) {
      // Any other I/O error ends the loop; when not closing, it also fails the socket with status
      // 40102.
      if (!closing) {
        Logger.logFull(t, "While reading from UDP socket:", 10, "odsf2udp");
        failure(StatusFactory.createStatus(40102, "UDP socket died: "+t.getMessage()));
      }
      datagram.recycle();
      return false;
    }
  }

  @Override
  protected boolean sendToAddress(Datagram tempUpDatagram, prirono.util.OctoBuffer buffer, int length, EndPoint remoteEndpoint) {
    tempUpDatagram.setAddress(remoteEndpoint);
    if (buffer.length() == 0)
      tempUpDatagram.setData(buffer.toArray());
    else
      tempUpDatagram.setData(buffer.copy());
    // The datagram length is always the buffer's size.
    tempUpDatagram.setLength(buffer.size());
    boolean success = false;
    try {
      handler.sendPacketTimed(tempUpDatagram, length);
      success = true;
    } catch (IOException e) {
    }
    // A failed send shows only as a false return.
    return success;
  }

  @Override
  public void stop(SyncStatus error) {
    // Set before the port closes, so readPacket treats the resulting exception as expected.
    closing = true;
    super.stop(error);
    // Closing the port ends the blocked read and so the read thread.
    try {
      handler.close();
    } catch (IOException e) {
      Logger.logFull(e, "While closing UDP socket:", 10, "odsf2udp");
    }
  }

  @Override
  public void runThrowing() {
    while (readPacket()) ;
  }

  final DatagramPort handler;
  OctoThread2 socket;
  boolean closing = false;
}
