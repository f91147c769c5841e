/*
 * Starts an HTTP/1.0 POST session. It schedules the socket's finish task 5000 ms ahead, takes the
 * request's socket as the owner's route, and starts a connector on it whose response
 * Http10ResponseCheck examines.
 */
package prirono;

public class SessionStarter implements Runnable
{
    SessionStarter(HttpPostConnection owner)
    {
        this.owner= owner;
    }

    public void run()
    { PacketBase transport;

      owner.getComponent().scheduleAfterDelay(5000L, Http10StreamSocket.getFinishTask(HttpPostConnection.getSocket(owner)));
      transport= owner.request.extractSocket();

      HttpPostConnection.setRoute(owner, transport);

      prirono.syncexec2.SyncConnector conecter= new prirono.syncexec2.SyncConnector(transport, false, false, true);
      conecter.addCompletion(new Http10ResponseCheck(this, conecter, transport));
      HttpPostConnection.setConnector(owner, conecter);
      conecter.start();
      // The connector is started first and only then given its 60000 restart timer.
      conecter.scheduleRestart(60000);
    }


    static HttpPostConnection getOwner(SessionStarter completionTask)
    {
        return completionTask.owner;
    }


    final HttpPostConnection owner;
}
