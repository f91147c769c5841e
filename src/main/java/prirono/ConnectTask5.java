/*
 * Runnable that passes the owner's owner and its manual proxy, cast to a shutdown state, to
 * ProxyExaminer2.handleStopFor.
 */
package prirono;

public class ConnectTask5 implements Runnable {
    final OwnerRunnable owner;

    ConnectTask5(OwnerRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ProxyExaminer2.handleStopFor(OwnerRunnable.ownerOf(owner), (prirono.syncexec2.ShutdownState) ProxyExaminer2
            .manualProxyOf(OwnerRunnable.ownerOf(owner)));
    }
}
