/*
 * Serves one dispatched HTTP request over a header-reading transport. It exposes the request body
 * to handlers, sends an interim 100 Continue when the client asks, and turns the handler's
 * response header into bytes in responseBuffer. sendResponse rewrites the header, writes it, marks
 * the request replied by clearing the request field, detaches the transport, and then flushes.
 * drainReader pushes the buffered bytes to the connection and waits as a write handler when the
 * socket takes nothing. Once the flush is pending, it hands the transport back for keep-alive or
 * passes it to SocketDrainUtil.
 */
package prirono;

import prirono.collect.util.ListMap;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ByteSequence;
import prirono.util.OctoBuffer;
import prirono.util.TextUtil;
import prirono.util.Utf8Writer;

public final class DispatchedHttpRequest extends HttpRequest implements ReadyCheck, Callback2
  {
  final SyncTSComponent component4;
  final OctoBuffer responseBuffer=new OctoBuffer();
  ComponentRoute sourceBuffer, sinkBuffer;
  PeerSocket connection;
  private PacketSink bodyReader;      
  prirono.syncexec2.OperationReadHttpHeaders transport;
  private final HttpDispatcher keepAliveManager;
  private final StatusListener dispatcher;
  /**
   * Set once the Expect header has been handled, so a 100 Continue or a 417 rejection happens at
   * most once.
   */
  private boolean expectContinueSent;
  /**
   * Set by flushResponse; drainReader hands the transport on only when this is true, not after the
   * interim 100 Continue.
   */
  private boolean responseFlushPending;
  /**
   * Status recorded by register; sendResponse replies with it instead of a status built from the
   * response.
   */
  private prirono.syncexec2.SyncStatus abortCause;

  private Runnable headerReaderTask;
  /**
   * Long.MAX_VALUE means a Transfer-Encoding is present and the length is unknown; otherwise it is
   * the Content-Length, clamped to at least 0.
   */
  long bodyLength;
  boolean keepAlive=true;
  /**
   * Becomes null once a reply is sent; isReplied and the double-reply assertions depend on this.
   */
  private HttpRequestHeader request;
  private ListMap extraHeaders;

  /**
   * A distinct String instance used as the key for both addPreventor and the preventor runnable
   * queued in sendReply.
   */
  static final Object completionDelayMessage=new String ("Completion delay for DisptachedHttpImpl");
  
  DispatchedHttpRequest(final HttpDispatcher keepAliveManager, final HttpRequestHeader request, final String path, final String query, final SyncTSComponent taskRunner,final StatusListener dispatcher)
    {super (taskRunner,path,query);
    this.component4=taskRunner;
    this.keepAliveManager=keepAliveManager;
    this.request=request;
    this.dispatcher=dispatcher;
    computeBodyLength ();
    }
  
  /**
   * A body already held by the header is read through a buffered source; otherwise a stream
   * limited to this request is used. Either endpoint is attached as a child.
   */
  @Override
  public ConnectionEndpoint getEndpoint ()
    {handleExpectContinue();
    final ConnectionEndpoint result;
    if (request.hasBody())    
      result=new BufferedSource(component4,request.getBodyStream(),true);    
    else result=new LimitedStream(this);
    attachChild (result);
    return result;
    }
  
  @Override
  public String toString()
    {return request==null?"HTTP request for "+path+query+" from "+connection:"HTTP "+request.getMethod()+" of "+request.getPath()+" from "+sinkBuffer;
    }

  /**
   * A body already held is handed straight to bodySink, with a guard against the sink calling back
   * into respond. Without a body, an unknown length reads up to maxSize with status 40103. A known
   * length above maxSize is rejected with 413; otherwise exactly that many bytes are read with
   * status 40001.
   */
  @Override
  public void respond (int maxSize, PacketSink bodySink)
    {int fd;
    int sec;
    final OctoBuffer body;
    if (!request.hasBody()&&bodyLength==0)
      request.setBody(ByteSequence.EMPTY);
    if (request.hasBody())      
      {if (bodySink==bodyReader)
        {Logger.logLevel("Infinite recursion through readBodyAsync detected!",5,"disHTTPreq");
        rejectStatus(500);
        return;
        }
      bodyReader=bodySink;
      bodySink.accept (this);
      bodyReader=null;
      return;
      }
    if (bodyLength==Long.MAX_VALUE)
      {// length unknown: read up to the caller's limit
      body=new OctoBuffer();
      // Setting the low bit keeps the limit non-zero: maxSize 1000 gives 1001, and 0 gives 1.
      fd=maxSize|1;
      sec=40103;
      }
    else if (bodyLength>maxSize)
      {rejectStatus(413);
      return;
      }
    else
      {body=new OctoBuffer ((int)bodyLength);
      fd=(int)bodyLength;
      sec=40001;
      }
    handleExpectContinue();      
    // No body read is started once a reply has gone out.
    if (isReplied())
      return;
    final prirono.syncexec2.BufferedComponent bodyTask=
      new prirono.syncexec2.BufferedComponent (transport,body,fd,fd);
    bodyTask.start();
    // The timeout grows with size: at least 10000, or one fiftieth of the limit, so a limit of
    // 1000000 gives 20000.
    new prirono.syncexec2.ScheduledTask (bodyTask).schedule (Math.max(10000,fd/50));
    bodyTask.addCompletion (new BodyReaderTask(this,bodyTask,sec,body,bodySink));
    }

  /**
   * Takes the connection and both routes from the header reader and attaches the reader as a
   * child. It adds a shutdown runnable as the reader's completion; detachTransport later removes
   * exactly that runnable.
   */
  private void attachTransport (final prirono.syncexec2.OperationReadHttpHeaders readTask)
    {connection=readTask.getSourceComponent();
    sourceBuffer=readTask.getRemoteComponent();
    sinkBuffer=readTask.getLocalComponent();
    this.transport=readTask;
    attachChild (readTask);
    headerReaderTask=createTaggedShutdownRunnable (readTask,"header reader");
    readTask.addCompletion (headerReaderTask);
    }

  @SuppressWarnings("hiding")
  private void rewriteResponse2(final HttpResponseHeader response)
    {Assert.checkAssertion (transport!=null);
    if (request==null)
      Assert.checkAssertion (false,"rewriteResponse() called twice"); 
    if (extraHeaders!=null)
      {for (int i=0;i<extraHeaders.size();i++)
        response.setHeaderValue ((HeaderName)extraHeaders.keyAt(i),(String)extraHeaders.valueAt(i));      
      extraHeaders=null;
      }
    // keepAlive must be settled before applyConnectionHeader runs, and the status checks below may
    // clear it again.
    updateKeepAlive();
    final int sc=response.getStatusCode();      
    if ("HEAD".equals(request.getMethod()))
      response.detachBody();
    else if (sc<200||sc==204||sc==304)
      {if (response.getContentLength()>0||response.getBodyLength()>0)
        {Logger.logLevel("Attempt to return body with "+response.getStatusLine(),5,"disHTTPreq");
        keepAlive=false;
        }
      }
    else if (sc<300||response.getContentLength()>0)
      {if (response.getContentLength()<0)
        {Logger.logLevel("No content set with "+response.getStatusLine(),5,"disHTTPreq");
        response.setContentLength(0);
        }
      }
    else
      {final String line=response.getStatusLine();
      final Utf8Writer error=new Utf8Writer();
      error.appendText(line).appendText("\r\n");
      response.setBody(error.output);
      response.setContentType (TextUtil.isAsciiOnly(line)?"text/plain":"text/plain; charset=utf-8");
      }
    applyConnectionHeader(response);
    }

    @SuppressWarnings("unused")
    void sendReply (final prirono.syncexec2.Status event,final NoOpConnection noOpConnection)
      {if (request==null)
        Assert.logAssertion (false,"Replied twice to "+this);
      Assert.logAssertion (isRunning());
      addPreventor (completionDelayMessage);
      component4.enqueueReady (createPreventorRunnable (completionDelayMessage));       
      request=null;
      detachTransport ();
      shutdownWith (event);
      }
    
    @SuppressWarnings("hiding")
    @Override
    public final void sendResponse(final HttpResponseHeader response)
      {if (isShutdown())
        {request=null;    
        return;
        }
      if (isReplied())
        {Logger.logLevel(this+" seems to have replied but is not shut down!",5,"disHTTPreq");
        return;
        }
      rewriteResponse2 (response);
      // A Date header is added only when the caller set none and the component clock is ready.
      if (response.getHeader(HeaderName.DATE)==null)
        {final SyncTSComponent ce=getComponent();        
        if (ce.isClockReady())
          response.setDate(ce.currentTimeMillis());
        }
      // The header bytes go into responseBuffer before sendReply clears the request, which
      // flushResponse then asserts.
      response.writeTo(responseBuffer);
      if (abortCause!=null)
        sendReply (abortCause,null);
      else
        sendReply (buildReply(response),null);
      flushResponse();
      }

  private void registerTransport (final prirono.syncexec2.OperationReadHttpHeaders readTransport)
    {attachTransport (readTransport);
    // The dispatcher is notified only while this request is running.
    if (isRunning()) dispatcher.onStatus (this);  
    }
  
  private void detachTransport()
    {unregisterChild (transport);
    transport.removeCompletion (headerReaderTask);
    }

  // Takes the transport over directly when it runs on this component and does not refuse;
  // otherwise its socket is moved over here.
  void adoptTransport (final prirono.syncexec2.OperationReadHttpHeaders readTask)
    {readTask.getComponent().wake();
    if (component4==readTask.getComponent()&&readTask.getSourceProperty(15,null)!=Boolean.TRUE)
      registerTransport (readTask);
    else
      {final OctoBuffer pending=new OctoBuffer();
      // Moves the reader's socket here along with any pending bytes, passing this request as the
      // result handler for the move.
      readTask.lookup(pending).writePacket(component4,pending,this);
      }
    }

  @Override
  public void handle (OctoBuffer initial, PacketBase ch)
    {final prirono.syncexec2.OperationReadHttpHeaders readEx=new prirono.syncexec2.OperationReadHttpHeaders(ch,true);
    readEx.acceptHeaders (request);
    readEx.appendBuffer (initial);
    readEx.start();    
    component4.attach (readEx);
    registerTransport (readEx);
    }

  private void computeBodyLength()
    {if (request.hasHeader(HeaderName.TRANSFER_ENCODING))
      bodyLength=Long.MAX_VALUE;
    else
      bodyLength=Math.max(0L,request.getContentLength());      
    }

  /**
   * Keep-alive requires a dispatcher, a client request for it, a PacketBase connection reporting
   * busy, a method other than CONNECT, and a body under 12000 bytes. A 20000-byte upload therefore
   * closes the connection.
   */
  private void updateKeepAlive()
    {keepAlive=false;
    if (keepAliveManager!=null&&request.isKeepAlive()&&connection instanceof PacketBase&&((PacketBase)connection).isBusy())
      {if ("CONNECT".equals(request.getMethod()))        
        keepAlive=false;
      else if (bodyLength<12000)
        keepAlive=true;
      }
    }
  
  /**
   * HTTP/1.0 clients get an HTTP/1.0 reply with an explicit keep-alive header when the connection
   * is kept. Other clients get HTTP/1.1 with an explicit close when it is not kept, since the two
   * versions default differently.
   */
  private void applyConnectionHeader(final HttpResponseHeader response)
    {response.normalizeConnection();
    if (request.getProtocolVersion().equals("HTTP/1.0")&&response.getProtocolVersion().startsWith("HTTP/"))
      {response.setProtocol("HTTP/1.0");
      if (keepAlive)
        response.addHeader(HeaderName.CONNECTION,"keep-alive");
      }
    else
      {if (response.getProtocolVersion().equals("HTTP/1.0"))
        response.setProtocol("HTTP/1.1");
      if (!keepAlive)
        response.addHeader(HeaderName.CONNECTION,"close");
      }
    }
  
  /**
   * Wraps the status code and reason in a status that shutdownWith uses to end this request.
   */
  private prirono.syncexec2.Status buildReply(final HttpResponseHeader response)
    {final int statusCode=response.getStatusCode();
    final String reason=response.getReasonPhrase();
    final ReplyStatusBuilder builder=new ReplyStatusBuilder(this,statusCode,reason);
    return new prirono.syncexec2.SuggestedStatus (statusCode,builder);
    }

  private static final byte[] continueResponseBytes="HTTP/1.1 100 Continue\r\n\r\n".getBytes();
  private void handleExpectContinue()
    {if (expectContinueSent||!request.hasHeader(HeaderName.EXPECT)||isReplied())
      return;
    expectContinueSent=true;
    final String ec=request.getHeader(HeaderName.EXPECT).trim();
    // Only 100-continue, trimmed and in any case, is accepted; any other Expect value is rejected
    // with 417.
    if (ec.equalsIgnoreCase("100-continue"))
      {responseBuffer.writeArray(continueResponseBytes);
      drainReader(false);
      }
    else
      reject(417,"We don't understand Expect: "+ec);
    }

  /**
   * Writes until the buffer is empty. When a write takes nothing, this request becomes the write
   * handler, unless the call already came from it, and invoke resumes later. Once the buffer is
   * empty, the handler is removed if this call came from it.
   */
  private void drainReader (boolean fromInterest)
    {while (!responseBuffer.isEmpty ())
      {if (connection.writeFrom (responseBuffer)!=0)
        continue;
      if (!fromInterest) connection.installWriteHandler (this);
      return;
      }
    if (fromInterest) connection.removeWriteHandler (this);
    if (responseFlushPending==false)
      return;
    if (keepAlive)
      keepAliveManager.dispatchLater (transport, true, 10000);
    else
      {SocketDrainUtil.start (transport.lookup(responseBuffer),responseBuffer);
      }
    }

  /**
   * Must follow sendReply, with the request already null; it does nothing if the transport has
   * finished.
   */
  void flushResponse()
    {Assert.logAssertion (request==null);
    if (transport.isDone()) return;
    responseFlushPending=true;
    drainReader (false);
    }
  
  @Override
  public void invoke()
    {drainReader(true);
    }

  @Override
  public PacketBase parse (OctoBuffer second)
    {if (isShutdown())      
      return new NullChannel(component4, prirono.syncexec2.StatusFactory.fromContext (this));
    return transport.lookup(second);
    }

  @Override
  public void register (final prirono.syncexec2.SyncStatus event)
    {if (!isRunning()) return;
    Logger.logLevel("Aborting "+this+": "+event,15,"disHTTPreq");
    final String msg=prirono.syncexec2.StatusFactory.unwrapAll(event).toString();
    int sc=prirono.syncexec2.SuggestedStatus.codeOf (event);
    prirono.syncexec2.SyncStatus s2=event;
    if (sc==0)
      s2=prirono.syncexec2.SuggestedStatus.withCode (sc=503,event);
    abortCause=s2;
    reject (sc,msg);
    Assert.logAssertion (isShutdown());
    } 

  @Override
  public HttpRequestHeader getRequestHeader()
    {return request;
    }
 
  static HttpRequestHeader getRequestOf (final DispatchedHttpRequest arg)
    {return arg.request;
    }  

  @Override
  public boolean isReady3 ()
    {return false;
    }
  
  public boolean isReplied()
    {return request==null;
    }

  @Override
  public ComponentRoute getRoute(){
    return sourceBuffer;
	}

  @Override
  public ComponentRoute getDefaultRoute(){
    return sinkBuffer;
	}

  static boolean delegateSend (final DispatchedHttpRequest httpRequest, final prirono.syncexec2.ShutdownState state, final String reason)
    {return httpRequest.takeOverStatus (state,reason);
    }

  }
