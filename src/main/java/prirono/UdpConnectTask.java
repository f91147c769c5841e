/*
 * Completion step for a UDP connect: an unfinished handler is logged and waited on by the probe; a
 * finished one hands its socket to the probe, which listens on it, attaches it and runs the send
 * tests.
 */
package prirono;

public class UdpConnectTask implements Runnable {
  final UdpPayloadProbe owner;
  private final FreshDatagramHandler udpSocket;
  @Override
  public void run() {
    if (!udpSocket.isDone()) {
      Logger.logLevel("Connecting udp socket failed. " + udpSocket.getStatusName(), 15, "pe.UdpPay");
      UdpPayloadProbe.waitFor(owner, udpSocket);
    }
    else {
      UdpPayloadProbe.setSocket(owner, udpSocket.getSocket());
      UdpPayloadProbe.getSocket(owner).setListener(owner);
      UdpPayloadProbe.attachListener(owner, UdpPayloadProbe.getSocket(owner));
      UdpPayloadProbe.runSendTests(owner);
    }
  }
  UdpConnectTask(UdpPayloadProbe owner, FreshDatagramHandler udpSocket) {
    this.owner = owner;
    this.udpSocket = udpSocket;
  }
}
