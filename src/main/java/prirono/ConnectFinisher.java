/*
 * Completes an outgoing TCP connect when run: it posts the callback to the connection each time,
 * and once the owner's channel is ready it unhooks itself as connect handler, schedules cleanup
 * and hands the socket to the connection.
 */
package prirono;

import java.io.IOException;

public class ConnectFinisher
  implements Runnable {

  final TcpSocket owner;
  private final Connection2 connection;
  private final Runnable callback;

  @Override
  public void run() {
    connection.post(this.callback);
    try {
      if(TcpSocket.getChannel(owner).ready()) {
        owner.clearConnectHandler(this);
        NetContext.scheduleCleanup(owner);
        connection.handleResult(owner);
      }
    } catch(IOException e) {
      // A failed readiness check fails the connection with status 40100 and closes the socket.
      connection.fail(prirono.syncexec2.StatusFactory.createStatus(40100,
                                             "finishConnect(): " + e.getMessage()));
      owner.close();
    }
  }

  ConnectFinisher(TcpSocket owner,
                  Connection2 connection, Runnable callback) {
    this.owner = owner;
    this.connection = connection;
    this.callback = callback;
  }
}
