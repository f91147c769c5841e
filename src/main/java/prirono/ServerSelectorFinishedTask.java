/*
 * Completion task for a proxy server selector. In debug mode it logs the selector's final status
 * and selected server; otherwise it does nothing.
 */
package prirono;

public class ServerSelectorFinishedTask implements Runnable
{
    ServerSelectorFinishedTask(ProxyServerSelector owner)
    {
        this.selector = owner;
    }

    public void run()
    { if (ProxyExaminer2.isDebugMode())
          Logger.log("ServerSelector has finished with status "+selector.getStatusName()+
                          " and result "+ProxyServerSelector.selectedServerOf(selector), 15, "pe.SerSel");
    }


    final ProxyServerSelector selector;
}
