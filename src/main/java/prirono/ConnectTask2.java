package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Runs on the component a tunnel session moves to: a new socket takes over the session there and
 * is handed to the listener.
 */
final class ConnectTask2 implements Runnable {
    private final EventListener listener;
    private final SyncTSComponent component;
    private final TransportFactory options;
    private final TransportFactory driver;
    private final MovedListener session;

    ConnectTask2(final EventListener listener, final SyncTSComponent component, final TransportFactory options,
            final TransportFactory driver, final MovedListener session) {
        this.listener = listener;
        this.component = component;
        this.options = options;
        this.driver = driver;
        this.session = session;
    }

    @Override
    public void run() {
        listener.onEvent(new TunnelSession(component, driver, options, session, null));
    }
}
