/*
 * Connection that sets up TLS over an inner connection opened from the SslTransport. The
 * constructor opens and attaches that peer and arms a timeout. Helper tasks such as
 * PeerAttachTask, CallbackTask and DeferredRunTask use the package-level static accessors to read
 * or set the session, transport and executor, and to run later stages through runStage. A
 * transport set by those tasks is shut down if this connection ends before it is done.
 */
package prirono;

import javax.net.ssl.SSLContext;

import prirono.syncexec2.Attachable;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.ShutdownState;
import prirono.util.OctoBuffer;

public final class SslStartConnection extends Connection2
{
  private SslHandshaker session;
  private PacketBase transport;
  private final Runnable timeoutTask = new ConnectTask6(this);
  private final OctoBuffer executor;
  private final SslEngineWrapper sslContext;

  public SslStartConnection(final NetContext context, final SslTransport source, final ConnectionOptions properties, final OctoBuffer executor,
      SSLContext sslContext)
  {
    super(context, source);
    this.executor = executor;
    // Without an SSLContext the connection fails with 40110 straight away; no peer is opened and
    // no timeout is scheduled.
    if (sslContext == null)
    {
      Logger.logLevel((Object) "shutdown(40110)", 143, "SSLStCoSo");
      fail(40110);
      this.sslContext = null;
    }
    else
    {
      this.sslContext = new SslEngineWrapper(sslContext, false);
      Connection2 peer = source.inner.open(context, properties);
      attachChild(peer);
      peer.addCompletion(new PeerAttachTask(this, peer));
      // The timeout runnable is scheduled after a delay of 30000, and DeferredRunTask receives it
      // for when this connection completes.
      Runnable timeout = createRunnableFor(StatusCodes.TIMEOUT);
      context.component.scheduleAfterDelay(30000L, timeout);
      addCompletion(new DeferredRunTask(this, context, timeout));
    }
  }

  static boolean handleEventFor(final SslStartConnection connection, final ShutdownState event)
  {
    return connection.adoptStatus(event);
  }

  static void setTransport(final SslStartConnection connection, final PacketBase transport)
  {
    connection.transport = transport;
  }

  @Override
  protected void onShutdownEnd()
  {
    // The transport is shut down only when the connection is not done; once done, it is left as it
    // is.
    if (!isDone() && transport != null)
    {
      transport.shutdown();
    }
  }

  /**
   * Attaches a stage as a child, passes it the shutdown code through scheduleRestart, and
   * registers CallbackTask on the stage before starting it.
   */
  private void runStage(final RunnableComponent impl, final Runnable callback, final int shutdownCode)
  {
    attachChild(impl);
    impl.scheduleRestart(shutdownCode);
    impl.addCompletion(new CallbackTask(this, impl, callback));
    impl.start();
  }

  static SslEngineWrapper getSslContext(final SslStartConnection connection)
  {
    return connection.sslContext;
  }

  static void runStageFor(final SslStartConnection connection, final RunnableComponent impl, final Runnable callback,
      final int shutdownCode)
  {
    connection.runStage(impl, callback, shutdownCode);
  }

  static PacketBase getTransport(final SslStartConnection connection)
  {
    return connection.transport;
  }

  static OctoBuffer getExecutor(final SslStartConnection connection)
  {
    return connection.executor;
  }

  static SslHandshaker getSession(final SslStartConnection connection)
  {
    return connection.session;
  }

  static boolean shutdownConnection(final SslStartConnection connection, final int code)
  {
    return connection.fail(code);
  }

  static void setSession(final SslStartConnection connection, final SslHandshaker session)
  {
    connection.session = session;
  }

  static Runnable getTimeoutTask(final SslStartConnection connection)
  {
    return connection.timeoutTask;
  }
}
