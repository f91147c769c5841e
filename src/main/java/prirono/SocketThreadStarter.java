package prirono;

import prirono.syncexec2.Status;
import prirono.syncexec2.StatusFactory;

/** Creates the socket's status and hands the resulting session to its component */
public class SocketThreadStarter implements Runnable {

    final ChildSocket socket;

    @Override
    public void run() {

         // The status is built from the delegate, then applied to this socket on its component.
         Status status = StatusFactory.fromContextNamed(ChildSocket.delegateOf(socket), "xcomponent socket");
         socket.component.scheduleMT(ChildSocket.createStatusTask(socket, status));
    }


SocketThreadStarter(ChildSocket object){
this.socket = object;
}
}
