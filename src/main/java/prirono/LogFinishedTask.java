package prirono;

public class LogFinishedTask implements Runnable
{
    final HttpProxyTest owner;

    @Override
    public void run()
    {
        // Writes the proxy flag, target address, connect flag and final status in one debug line.
        HttpProxyTest.logDebugOf(owner, "("
            + HttpProxyTest.isUseProxy(owner) + ", "
            + HttpProxyTest.getTargetAddr(owner) + ", "
            + HttpProxyTest.isConnect(owner)
            + ") finished with status "
            + owner.getStatus());
    }

    LogFinishedTask(HttpProxyTest owner)
    {
        this.owner = owner;
    }
    
}
