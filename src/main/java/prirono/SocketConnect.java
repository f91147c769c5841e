package prirono;

import prirono.syncexec2.Status;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.StatusFactory;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * Creates the real socket handler on component2, then moves the connected socket onto this
 * component.
 */
final public class SocketConnect extends HandlerSocket {

    HandlerSocket delegate;
    private final SyncTSComponent component2;
    private final ConnectionOptions router;
    private final OctoBuffer timer;
    final TransportFactory factory;

    private
    void
    createDelegate () {

        delegate = factory.create(component2.getClockTimer(), router, timer);

        // A nested SocketConnect would repeat the hand-over, so it is asserted against.
        Assert.checkAssertion(!(delegate instanceof SocketConnect));
        delegate.addCompletion(new ShutdownTask3(this));
    }

    private
    void
    moveSocket () {

        Status status;

        if (delegate.isDone()) {
            ConnectionHandler handler = delegate.getHandler();

            // On a successful attach the socket belongs here, and no exit task is posted.
            if (handler.attach(component, new ForwardingSink(this))) {
                // The connected socket now belongs to this component.
                return;
            } else {
                Logger.logLevel((Object) ("Couldn't move freshly connected socket " + handler),
                                138, "socksys");
                status = StatusCodes.SHUTDOWN_ERROR;
            }
        } else {
            status = StatusFactory.fromContextNamed(delegate, "xcomponent packet");
        }

        // Failures end this component with the delegate's status or a shutdown error.
        component.scheduleMT(createRunnableFor(status));
    }

    /**
     * Construct a new connect socket. The actual socket handler is created
     * by the provider once the given component runs the connect task.
     */
    SocketConnect(
            TransportFactory provider,
            NetContext context,
            SyncTSComponent component,
            ConnectionOptions router,
            OctoBuffer timer) {

        super(context, provider);

        this.factory = provider;
        this.component2 = component;
        this.router = router;
        this.timer = timer;

        // scheduleMT returns false when component2 is shut down, so the connect fails at once.
        if (!component.scheduleMT(new ShutdownTask2(this))) {
            // The component is shut down, so the connect fails.

            Logger.logLevel((Object) ("Connect to " + provider + " fails because " + component + " is shut down"),
                            12, "socksys");

            fail(40045);
        }
    }

    @Override
    protected
    void
    onShutdownEnd () {
        if (!isDone()) {
            // Cleanup for a failed connect runs on component2.
            component2.scheduleMT(new TimerCheckTask(this));
        }
    }

    static
    void
    triggerMove (SocketConnect sc) {
        sc.moveSocket();
    }

    static
    void
    triggerConnect (SocketConnect sc) {
        sc.createDelegate();
    }
}
