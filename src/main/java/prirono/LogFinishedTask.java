/*
 * Runnable that writes one debug line for its proxy test: the proxy flag, target address and
 * connect-test flag in parentheses, then the final status name.
 */
package prirono;

public class LogFinishedTask implements Runnable
{
    final HttpProxyTest owner;

    @Override
    public void run()
    {
        HttpProxyTest.debugLog(owner, "("
            + HttpProxyTest.usesProxy(owner) + ", "
            + HttpProxyTest.getTargetAddr(owner) + ", "
            + HttpProxyTest.isConnectTest(owner)
            + ") finished with status "
            + owner.getStatusName());
    }

    LogFinishedTask(HttpProxyTest owner)
    {
        this.owner = owner;
    }
    
}
