/*
 * Clears the FIN flag, then dispatches on the socket while it has a stream; a closed socket always
 * dispatches, and an open one stops when dispatch returns false.
 */
package prirono;

public class ReaderTask implements Runnable
{
    @Override
    public void run()
    {
        Http10StreamSocket.setFinSent(owner, false);
        while(Http10StreamSocket.getStream(owner) != null)
        {
            if(owner.isClosed())
            {
                owner.dispatch(false, true);
            }
            else if(!owner.dispatch(false, Http10StreamSocket.checkReady(owner)))
            {
                break;
            }
        }
    }

    ReaderTask(Http10StreamSocket ns)
    {
        owner = ns;
    }

    final Http10StreamSocket owner;
}
