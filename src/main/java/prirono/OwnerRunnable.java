/*
 * Continues a proxy examination once its selector has been dealt with. If the selector is not
 * done, stop handling is run for it. Otherwise a TransportComponent2 is built for the selected
 * server and recorded as the manual proxy. That component is also registered as a child, given a
 * ConnectTask5 completion, and started.
 */
package prirono;

import prirono.syncexec2.Listener;

public class OwnerRunnable implements Runnable {

    final ProxyExaminer2 owner;

    @Override
    public void run() {
        if (!ProxyExaminer2.selectorOf(owner).isDone()) {
            ProxyExaminer2.handleStopFor(owner, ProxyExaminer2.selectorOf(owner));
        } else {
            ProxyExaminer2.setManualProxy(owner, new TransportComponent2(
                    owner.getComponent(),
                    ProxyExaminer2.selectorOf(owner).getSelectedServer()));
            ProxyExaminer2.addChildFor(owner, (Listener) ProxyExaminer2.manualProxyOf(owner));
            // ConnectTask5 receives this runnable and reaches the examiner through ownerOf.
            ProxyExaminer2.manualProxyOf(owner).addCompletion(new ConnectTask5(this));
            ProxyExaminer2.manualProxyOf(owner).start();
        }
    }

    static ProxyExaminer2 ownerOf(OwnerRunnable runnable) {
        return runnable.owner;
    }

    OwnerRunnable(ProxyExaminer2 p1) {
        this.owner = p1;
    }

}
