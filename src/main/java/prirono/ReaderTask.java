package prirono;

public class ReaderTask implements Runnable
{
    @Override
    public void run()
    {
        // Cleared before looping so the pump starts with fin not sent.
        Http10StreamSocket.setFinSent(owner, false);
        // Loops while a connection exists. A closed owner keeps pumping; an open one stops once
        // pump returns false.
        while(owner.connection != null)
        {
            if(owner.isClosed())
            {
                owner.pump(false, true);
            }
            else if(!owner.pump(false, Http10StreamSocket.checkReady(owner)))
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
