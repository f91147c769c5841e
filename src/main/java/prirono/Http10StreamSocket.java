/*
 * Carries a stream over HTTP 1.0. Each write becomes its own HttpPostConnection request with a
 * numbered path. Reads are passed to the parent PacketBase only once forwarding is switched on,
 * and until then they return 0. A SyncConnector on the parent runs readyTask to start things.
 * Writes are accepted only while ready is set and each write clears it, so one request is
 * outstanding at a time. Shutdown sends one more request with no data, and the static helpers give
 * the task classes access to private state.
 */
package prirono;

import prirono.RegistrationTask;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.SyncConnector;
import prirono.util.ArraySort;
import prirono.util.BufferEmptyException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Stream socket that sends its data as HTTP 1.0 POST requests.
 */
public final class Http10StreamSocket extends AbstractSyncSocket
 {
  /**
   * One header object, shared by postRequest and buildFinRequest and changed in place on each
   * call.
   */
  private HttpRequestHeader request;
  protected boolean ready=false;
  private long requestCounter=0;
  private SyncConnector stream=null;
  private long bytesWritten=0;
  private long bytesRead=0;
  private final Runnable readyTask=new Http10HeaderTask(this);
  private final Runnable finishTask=new Http10ConnectTask(this);
  private boolean forwarding=false;
  private boolean finSent=false;
  private final Runnable finishedTask=new ReaderTask(this);

  private final Http10Stream inbound;
  private final Http10Stream outbound;

  private String host;

  private HttpAddress url;

  private PacketBase parent;

  // Bytes to forward once the reply header is read; null when there are none.
  OctoBuffer initialData;

  /**
   * The connection options.
   */
  public ConnectionOptions context;

  public Http10StreamSocket(final Http10Stream ib,final HttpAddress l1,final ConnectionOptions options,final PacketBase src,final String remote)
   {
    super(src.getComponent());
    inbound=ib;

    // The outbound route is named after the parent's output security endpoint.
    final EndPoint endPoint=src.getOutputStream().getSecurity();
    final HttpAddress client=new HttpAddress(endPoint,"/(client)","http://"+endPoint.toString()); //$NON-NLS-1$
    outbound=new Http10Stream(client);
    host=remote;
    url=l1;
    parent=src;
    context=options;
    stream=new SyncConnector(src,false,false,true);
    registerTask(stream);
    stream.post(readyTask);
    stream.start();
    stream.scheduleRestart(10000);
    attachTask(src);

    post(new ShutdownLogger(this));
   }

  private HttpRequestHeader postRequest(final byte[] data)
   {
    if (request==null)
     {
      request=new HttpRequestHeader();
      request.setMethod("POST");
      request.setHeaderValue(HeaderName.CACHE_CONTROL,"no-cache"); //$NON-NLS-1$
      request.setProtocol("HTTP/1.0");
     }

    // Paths run /0, /1, /2 and so on; a null body is sent as an empty array.
    request.setPath(nextRequestPath());
    request.setBodyBytes(data==null?ArraySort.EMPTY_BYTES:data);
    return request;
   }

  @Override
public int writeFromLimit(final DataReader sink,final int bytes)
   {
    int sent=0;
    Assert.logAssertion(bytes>=0);
    if (!isClosed()&&(isReady()))
     {
      try
       {
        // Never more than the reader holds: asking for 500 with 200 available sends 200.
        final int consumed=Math.min(bytes,sink.length());

        final HttpPostConnection child=new HttpPostConnection(this,sink,consumed,false);
        // Cleared before the request starts, so further writes return 0 until ready is set again.
        ready=false;
        child.start();
        registerTask(child);
        child.post(new EssentialShutdownTask(this,child));
        bytesWritten+=consumed;
        sent=consumed;
       }
      catch(final BufferEmptyException ex)
       {
        Logger.logLevel(ex.getMessage(),5,"http10cc");
        // A reader that runs dry ends the socket with status 40025, and nothing is reported as
        // sent.
        shutdownWithCode(40025);
       }
     }
    return sent;
   }

  @Override
public ComponentRoute getOutputStream()
   {
    return outbound;
   }

  private HttpRequestHeader buildFinRequest()
   {
    if (request==null)
     {
      request=new HttpRequestHeader();
      request.setMethod("POST");
      request.setHeaderValue(HeaderName.CACHE_CONTROL,"no-cache"); //$NON-NLS-1$
      request.setProtocol("HTTP/1.0");
     }
    request.setPath("/FIN");
    request.setBodyBytes(ArraySort.EMPTY_BYTES);
    return request;
   }

  @Override
protected void updateHandler()
   {
    if (!finSent)
     {
      // finSent makes this fire only once; setFinSent lets other code re-arm it.
      getComponent().scheduleMT(finishedTask);
      finSent=true;
     }
   }

  @Override
public void installReadHandler(final Stoppable listener)
   {
    // While forwarding, listeners are also installed on the parent, since readUpTo then returns
    // the parent's data.
    if (forwarding)
     {
      parent.installReadHandler(listener);
     }
    super.installReadHandler(listener);
   }

  static boolean checkStatus(final Http10StreamSocket socket,final int t)
   {
    return socket.shutdownWithCode(t);
   }

  static HttpRequestHeader buildPostFor(final Http10StreamSocket socket,final byte[] bytes)
   {
    return socket.postRequest(bytes);
   }

  @Override
public int readUpTo(final OctoBuffer b,final int limit)
   {
    final int written;
    if (isClosed())
     {
      // -1 signals closed, 0 no data yet.
      written=-1;
     }
    else
     if (forwarding)
      {
       written=parent.readUpTo(b,limit);
       // Only positive counts are added, so a -1 from the parent does not lower bytesRead.
       if (written>0)
        {
         bytesRead+=written;
        }
      }
     else
      {
       written=0;
      }
    return written;
   }

  @Override
public void removeReadHandler(final Stoppable listener)
   {
    if (forwarding)
     {
      parent.removeReadHandler(listener);
     }

    super.removeReadHandler(listener);
   }

  static SyncConnector getStream(final Http10StreamSocket socket)
   {
    return socket.stream;
   }

  static void setForwarding(final Http10StreamSocket socket,final boolean x)
   {
    socket.forwarding=x;
   }

  /**
   * Control calls go straight to the parent.
   */
  @Override
public Object handleControl(final int volItem,final Object mode)
   {
    return parent.handleControl(volItem,mode);
   }

  static long getBytesWritten(final Http10StreamSocket socket)
   {
    return socket.bytesWritten;
   }

  @Override
public ComponentRoute getInputStream()
   {
    return inbound;
   }

  static boolean dispatchGd(final Http10StreamSocket socket,final ShutdownState gd)
   {
    return socket.adoptStatus(gd);
   }

  private String nextRequestPath()
   {
    return "/"+(requestCounter++);
   }

  @Override
protected void onShutdown()
   {
    try
     {
      // The final request has no data and its flag set to true; a dry reader here is only logged.
      final HttpPostConnection forwarder=new HttpPostConnection(this,DataReader.EMPTY,0,true);
      forwarder.start();
      registerTask(forwarder);
      forwarder.post(new CompletionNotifier(this,forwarder));
     }
    catch(final BufferEmptyException ex)
     {
      Logger.logLevel(ex.getMessage(),5,"http10cc");
     }
   }

  @Override
public String toString()
   {
    return "HTTP 1.0 stream socket "+getOutputStream()+" <-> "+getInputStream(); //$NON-NLS-1$
   }

  static long getBytesRead(final Http10StreamSocket socket)
   {
    return socket.bytesRead;
   }

  static boolean checkReady(final Http10StreamSocket socket)
   {
    return socket.isReady();
   }

  static void setFinSent(final Http10StreamSocket socket,final boolean b)
   {
    socket.finSent=b;
   }

  static String getHost(final Http10StreamSocket socket)
   {
    return socket.host;
   }

  static void setHost(final Http10StreamSocket socket,final String m)
   {
    socket.host=m;
   }

  static HttpAddress getUrl(final Http10StreamSocket socket)
   {
    return socket.url;
   }

  @Override
public int available()
   {
    // A fixed figure, not derived from any buffered data.
    return 32768;
   }

  static void setUrl(final Http10StreamSocket socket,final HttpAddress l)
   {
    socket.url=l;
  
   }

  static HttpRequestHeader getFinRequest(final Http10StreamSocket socket)
   {
    return socket.buildFinRequest();
   }

  private boolean isReady()
   {
    return ready;
   }

  static boolean dispatchMd(final Http10StreamSocket socket,final HttpPostConnection task)
   {
    return socket.registerTask(task);
   }

  static Runnable getFinishTask(final Http10StreamSocket socket)
   {
    return socket.finishTask;
   }

  static PacketBase getParent(final Http10StreamSocket socket)
   {
    return socket.parent;
   }
 }
