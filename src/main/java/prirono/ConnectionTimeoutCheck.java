/*
 * Delayed check for one server slot of a SplitBalancer. It first removes itself from the
 * balancer's checks, then deactivates the slot's connector and logs when the failure count still
 * equals the value captured when the check was created.
 */
package prirono;

public class ConnectionTimeoutCheck implements Runnable
{
    final SplitBalancer owner;
    private final ServerSlot connection;
    private final int expectedAttempt;

    ConnectionTimeoutCheck(SplitBalancer p_owner,ServerSlot connection,int expectedAttempt)
    {
        owner = p_owner;
        this.connection=connection;
        this.expectedAttempt=expectedAttempt;
    }

    public void run()
    {
        SplitBalancer.removeCheck(owner, this);
        // An unchanged count means no new attempt was recorded between scheduling and running.
        if (connection.failures==expectedAttempt) {
            Logger.logLevel("Last connection for "+owner.splitter+" is still "+
                                connection.failures+ " after 5 seconds; must have failed",12,"split3");
            connection.connector.setActive(false);
        }
    }
}
