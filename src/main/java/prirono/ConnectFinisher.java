package prirono;

import java.io.IOException;

public class ConnectFinisher
  implements Runnable {

  final ConnectTask owner;
  private final Connection2 connection;
  private final Runnable callback;

  @Override
  public void run() {
    // The callback is dispatched first, whether or not the connection succeeds.
    connection.dispatch(this.callback);
    try {
      if(owner.connection.isConnected()) {
        owner.connection.setFinisher(this);
        NetContext.register(owner.connection);
        connection.setConnection(owner.connection);
      }
    } catch(IOException e) {
      // A failed finish is reported as status 40100, and the socket is then closed.
      connection.fail(prirono.syncexec2.StatusFactory.createStatus(40100,
                                             "finishConnect(): " + e.getMessage()));
      owner.connection.close();
    }
  }

  ConnectFinisher(ConnectTask owner,
                  Connection2 connection, Runnable callback) {
    this.owner = owner;
    this.connection = connection;
    this.callback = callback;
  }
}
