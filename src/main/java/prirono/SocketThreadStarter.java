package prirono;

import prirono.syncexec2.Status;
import prirono.syncexec2.StatusFactory;

/** Creates the socket's status and hands the resulting session to its component */
public class SocketThreadStarter implements Runnable {

    final ChildSocket socket;

    @Override
    public void run() {

         // The status is built from the socket's context before the session exists, then passed
         // into it.
         Status status = StatusFactory.fromContextNamed(ChildSocket.contextOf(socket), "xcomponent socket");
         socket.component.start(ChildSocket.createSession(socket, status));
    }


SocketThreadStarter(ChildSocket object){
this.socket = object;
}
}
