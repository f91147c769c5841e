/*
 * Runs once a connection attempt has produced its result and stores that result as the proxy
 * test's session. In a direct test it finds the local address of the socket and passes it to
 * updateBestIp. It then sends control code 6 to the session, hands the session to handleMessage,
 * and finally runs onDone.
 */
package prirono;

import prirono.platform.Platform;
import prirono.syncexec2.Listener;

public class LocalAddressUpdater implements Runnable {

    private final Connection2 addressSource;
    private final Runnable onDone;
    private final EndPoint socket;
    final HttpProxyTest owner;

    @Override
    public void run() {
        HttpProxyTest.setSession(owner, addressSource.getResult());
        if (HttpProxyTest.isDirectTest(owner)) {
            EndPoint localEndpoint = HttpProxyTest.getSession(owner).getOutputStream().getSecurity();
            if (HttpProxyTest.isLogging(owner)) {
                Logger.logLevel((Object) ("We should be connected to " + addressSource.getOwner() + " now. Local end of the socket is " + localEndpoint), (int) 20, (String) "pe.TsHTTP");
            }
            IpAddress2 localA = localEndpoint.getAddress();
            IpAddress2 dep = null;
            // A loopback local address is replaced by the platform's local address for the
            // socket's address, when the platform gives one; otherwise the local address is used
            // as is.
            if (localA.isLoopback() && (dep = Platform.get().toLocal(socket.getAddress())) != null) {
                Logger.logLevel((Object) ("Since platform independent localip is " + localA + " we will instead use the platform dependend ip " + dep), (int) 15, (String) "pe.TsHTTP");
            } else {
                dep = localA;
            }
            owner.component.getClockTimer().owner.updateBestIp(dep);
        }
        HttpProxyTest.getSession(owner).handleControl(6, (Object) 0);
        HttpProxyTest.handleMessage(owner, (Listener) HttpProxyTest.getSession(owner));
        // onDone runs only after the session has been stored and handed on.
        onDone.run();
    }

    LocalAddressUpdater(HttpProxyTest p1, Connection2 p2, EndPoint p3, Runnable p4) {
        this.owner = p1;
        this.addressSource = p2;
        this.socket = p3;
        this.onDone = p4;
    }

}
