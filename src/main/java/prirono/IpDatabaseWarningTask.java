/*
 * Task that keeps a warning request active exactly while the owner has at least one request and
 * the IP country database is not ready. warningHandle is null whenever no warning is shown. The
 * task acts only when the wanted state differs from that: it stops and clears the tracker, or it
 * creates a tracker with a "warning/ipdatabaseneeded" request.
 */
package prirono;

public class IpDatabaseWarningTask implements Runnable
{
    final ClientApp owner;
    RequestTracker warningHandle;

    IpDatabaseWarningTask(ClientApp p_owner)
    {
        owner = p_owner;
        warningHandle=null;
    }

    public void run()
    {
        boolean shouldShow=(ClientApp.getRequests(owner).count()>0) &&
                            !IpCountryDatabase.isReady();

        if (shouldShow!=(warningHandle!=null)) {
            if (warningHandle != null) {
                warningHandle.requestStop();
                warningHandle = null;
            }
            else {
                warningHandle = ClientApp.getContext(owner).getOrCreateEventQueue().createTracker();

                warningHandle.createRequest(
                                ClientApp.getContext(owner).getTimebase().withBase("warning").withBase("ipdatabaseneeded"),
                                0L,
                                1L);
            }
        }
    }
}
