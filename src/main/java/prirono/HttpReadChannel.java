/*
 * Reads the bodies of HTTP requests that arrive on a companion write path as one byte stream.
 * accept answers at once any request whose body text contains FIN or whose content length is zero.
 * A second request while a body is still open shuts the channel down with code 40104; otherwise
 * the request's endpoint becomes the current body and an HttpStreamReader is started on it. read
 * first drains data handed in at construction, then reads the body, and once the body ends
 * finishMessage answers the request and frees the channel for the next one. The static accessors
 * give helper tasks access to this state.
 */
package prirono;

import prirono.syncexec2.MappedComponent;
import prirono.syncexec2.Operation;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ByteSequence;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class HttpReadChannel
extends MappedComponent
implements NamedLookup
{
   private final Runnable readTask;
   private final Runnable timeoutTask;

   @Override
   public int indexOf (String key) {
      return -1;
   }

   private final NetContext pool;

   /**
    * One 200 HTTP/1.1 no-cache response with an empty body, built once in the constructor and sent
    * as the reply to every request.
    */
   private final HttpResponseHeader headers;

   final HttpStream connection;

   private final DataReader buffer;

   private ConnectionEndpoint body;

   private long contentLength;

   private HttpRequest request;

   private boolean reading;

   /**
    * body is passed to registerTask and unbindHandler before it is asked to shut down. body and
    * reading are cleared before the reply, so the next accept starts a new message instead of
    * taking the multiple-messages branch.
    */
   private void finishMessage () {
      registerTask(body);
      unbindHandler(body, (Stoppable) null);
      body.requestShutdown();
      body = null;
      reading = false;
      request.sendResponse(headers);
   }

   public boolean isAsync () {
      return !buffer.isEmpty();
   }
   private final HttpAddress writeChannel;

   /**
    * Returns the number of bytes read, 0 when nothing is available or no body is open, and -1 only
    * when shut down with no buffered data left. Example: with contentLength 100, reads of 60 and
    * 40 bring bytesRead to 100 and finish the message; when contentLength is 0 or less, only a
    * negative read ends it.
    */
   public int read (OctoBuffer z, int upTo) {
      int res = 0;
      if (upTo > 0) {
         connection.readBusy = true;
      }
      if (!buffer.isEmpty()) {
         res = z.readFromBuffer(buffer, upTo);
      } else if (isShutdown()) {
         res = -1;
      } else if (body != null) {
         int n = body.readUpTo(z, upTo);
         if (n < 0) {
            finishMessage();
         } else {
            bytesRead += n;
            if (contentLength > 0 && bytesRead == contentLength) {
               finishMessage();
            }
            res = n;
         }
      }
      return res;
   }

   public void resumeReading () {
      if (body != null && reading) {
         bindHandler(body, connection.readHandler);
      }
   }

   private long bytesRead;

   private HttpStreamReader parser;

   @Override
   public String toString () {
      return "HTTP 1.1 read channel "
         + connection.getOutputStream() + " <-> " + connection.getInputStream();
   }

   public HttpReadChannel (HttpStream conn, SyncTSComponent comp, NetContext pool0, HttpAddress writeAddr, DataReader read1) {
      super(comp);
      timeoutTask = new IdleTimeoutTask(this);
      readTask = new ReadHeaderTask(this);
      request = null;
      body = null;
      connection = conn;
      pool = pool0;
      // The listening address is the given one with /write appended to its path, so /chan becomes
      // /chan/write.
      writeChannel = new HttpAddress(writeAddr.parent, writeAddr.path + "/write", writeAddr.host,
                                     writeAddr.nodelayMode);
      headers = new HttpResponseHeader();
      headers.setStatusCode(200);
      headers.setProtocol("HTTP/1.1");
      headers.setHeaderValue(HeaderName.CACHE_CONTROL, "no-cache");
      headers.setBody((ByteSequence) DataReader.EMPTY);
      // A null pre-read buffer is replaced by DataReader.EMPTY, so buffer is never null.
      if (read1 != null) {
         buffer = read1;
      } else {
         buffer = DataReader.EMPTY;
      }
   }

   public void pauseReading () {
      if (body != null && reading) {
         unbindHandler(body, connection.readHandler);
      }
   }

   @Override
   protected void onInit () {
      addChildTask(writeChannel.listen(pool, this));
      // Arms the idle timeout; accept re-arms it with the same delay for every request.
      component.scheduleAfterDelay(30000, timeoutTask);
      post(component.wrapOnce(timeoutTask));
   }

   @Override
   public void accept (HttpRequest req) {
      component.scheduleAfterDelay(30000, timeoutTask);
      // The FIN test comes first and matches FIN anywhere in the body text.
      if (req.getRequestHeader().getBodyText().contains("FIN")) {
         req.sendResponse(headers);
         HttpStream.onFinReceived(connection);
      } else if (req.getRequestHeader().getContentLength() == 0) {
         req.sendResponse(headers);
      } else if (body != null) {
         Logger.logLevel((Object) (this + " is reading multiple HTTP msgs at the same time:\n"
                      + "Old request: " + (request != null ? request.toString() : null)
                      + ", new request: " + req.toString()), 10,
                         "httpstream");
         shutdownWithCode(40104);
      } else {
         request = req;
         attachWatcher((Operation) req);
         bytesRead = 0;
         contentLength = request.getRequestHeader().getContentLength();
         body = request.getEndpoint();
         addChildTask(body);
         parser = new HttpStreamReader(HttpStream.headerOf(connection), body, contentLength);
         addChildTask(parser);
         parser.addCompletion(readTask);
         parser.start();
      }
   }

   static HttpStreamReader getParser (HttpReadChannel m) {
      return m.parser;
   }

   static void finishMessageOf (HttpReadChannel m) {
      m.finishMessage();
   }

   static HttpStream getConnection (HttpReadChannel m) {
      return m.connection;
   }

   static boolean dispatchStatus (HttpReadChannel m, Status status) {
      return m.shutdownWith(status);
   }

   static void setContentLength (HttpReadChannel m, long length) {
      m.contentLength = length;
   }

   static void detachWatcherOf (HttpReadChannel m, Operation op) {
      m.registerTask(op);
   }

   static ConnectionEndpoint getBody (HttpReadChannel m) {
      return m.body;
   }

   static boolean dispatchShutdownState (HttpReadChannel m, ShutdownState state) {
      return m.adoptStatus(state);
   }

   static void setReading (HttpReadChannel m, boolean reading) {
      m.reading = reading;
   }

   static void bindHandlerOf (HttpReadChannel m, ConnectionEndpoint endpoint, Stoppable handler) {
      m.bindHandler(endpoint, handler);
   }

   /**
    * An empty message: its body is detached from this channel and its handler before it is stopped.
    */
   static void deliver (HttpReadChannel m, ConnectionEndpoint endpoint) {
      m.registerTask(endpoint);
      m.unbindHandler(endpoint, (Stoppable) null);
   }

   /**
    * Frees the channel for the next message and answers the current request with the shared 200
    * headers, as finishMessage does.
    */
   static void releaseMessage (HttpReadChannel m) {
      m.body = null;
      m.reading = false;
      m.request.sendResponse(m.headers);
   }

}
