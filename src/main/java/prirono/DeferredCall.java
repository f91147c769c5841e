package prirono;

/**
 * A control call on a tunnel, run later on the component of the handler the tunnel was moved
 * from, and handed to that handler; its answer is dropped.
 */
public final class DeferredCall implements Runnable {
    private final TunnelSession tunnel;
    private final int ctrl;
    private final Object arg;

    DeferredCall(TunnelSession tunnel, int ctrl, Object arg) {
        this.tunnel = tunnel;
        this.ctrl = ctrl;
        this.arg = arg;
    }

    @Override
    public void run() {
        TunnelSession.sessionOf(tunnel).component.get(ctrl, arg);
    }
}
