/*
 * Runs after an authenticator connection finishes. On success it builds an HTTP request aimed at
 * the configured or resolved host and starts an AuthRequest over the authenticated result; on
 * failure it adopts the authenticator's status. onInit registers run as the authenticator's
 * completion, so run executes only after that step ends. onStopped then hands the DigestHandler
 * either the result or a NullChannel carrying this component's status. The static helpers let
 * other classes drive this component's start and shutdown calls.
 */
package prirono;

import prirono.syncexec2.Launchable;
import prirono.syncexec2.RunnableComponent;
import prirono.util.OctoBuffer;

final public class HttpAuthConnect extends RunnableComponent implements Runnable {

    final HttpAddress config;
    final Connection2 authenticator;
    final ConnectionOptions tunnel;
    final OctoBuffer timer;
    final HttpRequestHeader httpRequest;
    final DigestHandler callbacks;
    PacketBase authResult;
    AuthRequest httpConnect;

    HttpAuthConnect (
            HttpAddress config,
            NetContext parent,
            Connection2 auth,
            ConnectionOptions tunnel,
            OctoBuffer timer,
            HttpRequestHeader httpRequest,
            DigestHandler callbacks) {

        super(parent.component);
        this.config = config;
        this.authenticator = auth;
        this.tunnel = tunnel;
        this.timer = timer;
        this.httpRequest = httpRequest;
        this.callbacks = callbacks;
    }

    @Override
    public void
    run () {

        // The authenticator's result, null when it failed; it is kept in authResult so onStopped
        // can deliver it or shut it down.
        authResult = authenticator.getResult();

        if (authResult == null) {
            // Without a result, this component ends with the authenticator's status, tagged
            // "authconnect".
            takeOverStatus(authenticator, "authconnect");
        } else {

            HttpRequestHeader cmd = new HttpRequestHeader();

            // Through a proxy the request names the configured host. Otherwise it targets the
            // parent's address, and the Host header falls back to that address when no host is
            // configured.
            if (this.config.isProxied()) {
                cmd.setPath("http://" + this.config.host + "/");
                cmd.setHost(this.config.host);
            } else {
                String tmp = this.config.parent.getAddress().toString();
                cmd.setPath("http://" + tmp + "/");
                cmd.setHost((this.config.host != null) ? this.config.host : tmp);
            }

            httpConnect = new AuthRequest(authResult, cmd, tunnel);
            // The request is started with a TrackerRequestTask bound to this component as its
            // follow-up runnable.
            startSimple(httpConnect, new TrackerRequestTask(this));
        }
    }

    @Override
    protected
    void
    onStopped () {

        // On success the authenticated result is passed on unchanged.
        if (isDone()) {
            callbacks.setDigestState(authResult);
        } else {
            // On failure the partial result is shut down before the status is reported.
            if (authResult != null) {
                authResult.requestShutdown();
            }
            callbacks.setDigestState(new NullChannel(component, prirono.syncexec2.StatusFactory.fromContext(this)));
        }
    }

    @Override
    protected
    void
    onInit () {

        // run is registered as the authenticator's completion, so it fires once that connection
        // finishes. The authenticator is also watched, and callbacks is attached as a task.
        this.authenticator.addCompletion((Runnable) this);
        attachWatcher(this.authenticator);
        attachTask(this.callbacks);
    }

    /**
     * Static bridges that let other classes start a next step on r, shut r down with a status
     * code, or build a status runnable for r.
     */
    static
    void
    runNext (HttpAuthConnect r, Launchable w, Runnable runnable) {

        r.startSimple(w, runnable);
    }

    static
    boolean
    checkMode (HttpAuthConnect r, int status) {

        return r.shutdownWithCode(status);
    }

    static
    Runnable
    createRunnable (HttpAuthConnect r, int status) {

        return r.createStatusRunnable(status);
    }
}
