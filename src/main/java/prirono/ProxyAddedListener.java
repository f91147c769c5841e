/*
 * Event handler run for each proxy endpoint reported to a TcpProxyExaminer. It returns if the
 * owner is shut down, and does nothing more when examineHelper returns true for the endpoint.
 * Otherwise it raises the owner's retry delay and examined count by one each. It then creates a
 * TcpConnectionGroup for the endpoint, passing 1 for a source named "http" and 2 otherwise. The
 * group is added to the owner's dispatcher set and registered with the owner, given a
 * QueueDrainTask completion and started.
 */
package prirono;

public class ProxyAddedListener implements Event
{
    final TcpProxyExaminer owner;

    ProxyAddedListener(TcpProxyExaminer p_owner)
    {
        owner = p_owner;
    }

    public void handle(Object event)
    {
        if (owner.isShutdown()) return;
        Assert.logAssertion(TcpProxyExaminer.getRetryDelay(owner)!=0);
        if (!TcpProxyExaminer.examineHelper(owner,(EndPoint)event)) {
            TcpProxyExaminer.setRetryDelay(owner, TcpProxyExaminer.getRetryDelay(owner)+1);
            TcpProxyExaminer.setExaminedCount(owner,  TcpProxyExaminer.getExaminedCount(owner)+1);
            if (ProxyExaminer2.isDebugMode()) {
                Logger.logLevel("Added "+TcpProxyExaminer.getProxySource(owner).getName()+" proxy with ipp " + event,
                        15, "pe.TcpExS");
            }
            final TcpConnectionGroup dispatcher=new TcpConnectionGroup(
                    owner.component, "http".equals(TcpProxyExaminer.getProxySource(owner).getName())?1:2,
                            TcpProxyExaminer.getPolicy(owner),
                            (EndPoint)event,
                            TcpProxyExaminer.getCallback(owner));
            TcpProxyExaminer.getDispatcherSet(owner).add(dispatcher);
            TcpProxyExaminer.registerGroup(owner,dispatcher);
            dispatcher.addCompletion(new QueueDrainTask(this));
            dispatcher.start();
        }
    }

    static TcpProxyExaminer getOwner(ProxyAddedListener listener)
    {
        return listener.owner;
    }
}
