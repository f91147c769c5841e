/*
 * Debug completion for one proxy probe that logs the probe's final status name and its text form.
 */
package prirono;

public class ProxyTestLogger implements Runnable
{
    final ProxyConnector owner;
    private final HttpProxyTest probe;

    ProxyTestLogger(ProxyConnector p_owner,final HttpProxyTest probe)
    {
        owner = p_owner;
        this.probe=probe;
    }

    public void run()
    {
        Logger.logLevel("testHttpProxyConnection.httpProxy finished with status "+probe.getStatusName()+"\n"+probe,15,"pe.CToPES");
    }
}
