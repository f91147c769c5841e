package prirono;

/**
 * Hands the connection over to the owning stream socket when it did 
 * not succeed. 
 */
public class CompletionNotifier implements Runnable 
{ 
  /**
   * The parent stream
   */
  final Http10StreamSocket owner;
  
  /**
   * Notify this 
   */
  private final HttpPostConnection future;
  
  @Override
  public void run()
  { 
    // Only failed connections go back to the owner. A successful one is left alone.
    if(!future.isDone())
    {
      Http10StreamSocket.dispatchGd(owner, future); 
    }
  }

  CompletionNotifier(Http10StreamSocket anOwner, HttpPostConnection aFuture)
  {
    owner = anOwner;
    future = aFuture; 
  }
}
