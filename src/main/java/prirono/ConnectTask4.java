/*
 * Builds a connector from the owner's session with the flags false, true, true, and has the owner
 * run it, passing the result to a ResultDelivery that holds this task and the connector.
 */
package prirono;

import prirono.syncexec2.SyncConnector;

public class ConnectTask4 implements Runnable {
    final HttpProxyTest owner;

    @Override
    public void run() {
        SyncConnector connector = new SyncConnector(HttpProxyTest.getSession(owner), false, true, true);
        HttpProxyTest.runTaskThen(owner, connector, new ResultDelivery(this, connector));
    }

ConnectTask4(HttpProxyTest owner){
this.owner = owner;
}

static HttpProxyTest getOwner(ConnectTask4 object) {
return object.owner;
}
}
