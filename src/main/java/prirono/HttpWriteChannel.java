/*
 * Sends outgoing stream data as HTTP POST requests, each on its own increasing /write/N path, with
 * at most one request outstanding: dispatch clears open and sends nothing while it is false. The
 * static accessors let helper tasks such as the completion and retry tasks read and change this
 * state. finish builds a /write/FIN request with Connection: close and sends it at once only when
 * no request is active. A retry task is scheduled five seconds after init and cancelled on every
 * dispatch.
 */
package prirono;

import prirono.syncexec2.MappedComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.Attachable;
import prirono.syncexec2.Operation;
import prirono.util.ByteSequence;
import prirono.util.DataReader;

/**
 * Controls the sending direction of an HTTP socket. Data is sent as POST requests, one request at a time.
 */
public final class HttpWriteChannel extends MappedComponent {
  final HttpStreamSocket connection;
  /**
   * Counter for the request path; it is pre-incremented, so the first request goes to /write/1,
   * the next to /write/2.
   */
  private int sequence = 0;
  /**
   * True while no request is outstanding; dispatch clears it before opening a session.
   */
  private boolean open = true;
  /**
   * Set by finish; once set, isWritable is false, so write takes no more data.
   */
  private boolean closing = false;

  private final Runnable retryTask = new ConnectionUpdater(this);

  private AbstractSession activeRequest;
  private HttpRequestHeader closeRequest;
  private final Runnable completeTask = new CompleteTask(this);;

  public HttpWriteChannel(final HttpStreamSocket connection, final SyncTSComponent pool) {
    super(pool);
    this.connection = connection;
  }

  private Runnable wrapTask(final Runnable action) {
    return new HttpResponseHandler(this, action);
  }

  /**
   * Sends up to maxBytes of the data and returns the number of bytes taken.
   */
  public int write(final DataReader dataStream, final int maxBytes) {
    int written;
    if (maxBytes > 0)
      connection.writeRequested = true;
    if (isShutdown() || !isWritable()) {
      written = 0;
    }
    else {
      // Takes at most what remains, e.g. maxBytes 4096 with 1000 bytes remaining sends and returns
      // 1000.
      written = Math.min(maxBytes, dataStream.remaining());
      final HttpRequestHeader request = buildWriteRequest(HttpStreamSocket.takeBody(dataStream, written));
      dispatch(request, completeTask);
    }
    return written;
  }

  @Override
  protected void onInit() {
    scheduleRunnable(5000L, retryTask);
  }

  /**
   * Sends the final /write/FIN request.
   */
  public void finish() {
    if (!isShutdown()) {
      closing = true;
      this.closeRequest = buildWriteRequest(ByteSequence.EMPTY);
      this.closeRequest.setPath("/write/FIN");
      this.closeRequest.setHeaderValue(HeaderName.CONNECTION, "close");
      // With a request in flight the close request is only stored; it stays reachable through
      // getCloseRequest.
      if (activeRequest == null)
        dispatch(this.closeRequest, new CloseCompletion(this));
    }
  }

  public boolean isWritable() {
    return !closing && open;
  }

  private void dispatch(HttpRequestHeader header, final Runnable actionWhenComplete) {
    // The retry task is cancelled on every dispatch, even when the channel is not open and nothing
    // is sent.
    cancelRunnable(retryTask);
    if (open) {
      open = false;
      // The session is opened, given the wrapped completion task, registered as a handler task and
      // given a 10-second restart before it is started.
      activeRequest = connection.address.openSession(component, header);
      activeRequest.post(wrapTask(actionWhenComplete));
      addHandlerTask(activeRequest);
      activeRequest.scheduleRestart(10000);
      activeRequest.start();
    }
  }

  /**
   * Builds a POST request carrying the given body.
   */
  private HttpRequestHeader buildWriteRequest(final ByteSequence body) {
    final HttpRequestHeader request = new HttpRequestHeader();
    request.setProtocol("HTTP/1.1");
    request.setHeaderValue(HeaderName.CACHE_CONTROL, "no-cache");
    request.setMethod("POST");
    request.setContentType("application/octet-stream");
    request.setHeaderValue(HeaderName.HOST, connection.hostHeader());
    request.setPath("/write/" + ++sequence);
    request.setBody(body);
    return request;
  }

  @Override
  public final String toString() {
    return "HTTP/1.1 write channel " + this.connection.localName() + " <-> " + this.connection.remoteName();
  }

  static void setActiveRequest(HttpWriteChannel channel, AbstractSession request) {
    channel.activeRequest = request;
  }

  static AbstractSession getActiveRequest(HttpWriteChannel channel) {
    return channel.activeRequest;
  }

  static void dispatchRequest(HttpWriteChannel channel, HttpRequestHeader header, Runnable actionWhenComplete) {
    channel.dispatch(header, actionWhenComplete);
  }

  static HttpRequestHeader createWriteRequest(HttpWriteChannel channel, ByteSequence body) {
    return channel.buildWriteRequest(body);
  }

  static Runnable getCompleteTask(HttpWriteChannel channel) {
    return channel.completeTask;
  }

  static Runnable getRetryTask(HttpWriteChannel channel) {
    return channel.retryTask;
  }

  static HttpRequestHeader getCloseRequest(HttpWriteChannel channel) {
    return channel.closeRequest;
  }

  static HttpStreamSocket getConnection(HttpWriteChannel channel) {
    return channel.connection;
  }

  static boolean isClosing(HttpWriteChannel channel) {
    return channel.closing;
  }

  static void setOpen(HttpWriteChannel channel, boolean open) {
    channel.open = open;
  }

  static boolean waitFor(HttpWriteChannel channel, Attachable task) {
    return channel.attachWatcher((Operation) task);
  }

  static boolean reportError(HttpWriteChannel channel, int code) {
    return channel.shutdownWithCode(code);
  }

  static boolean handleResult(HttpWriteChannel channel, prirono.syncexec2.ShutdownState result) {
    return channel.adoptStatus(result);
  }
}
