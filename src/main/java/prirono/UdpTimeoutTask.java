package prirono;

// Logs a timeout message when the operation is still in state 40105 at the time this runs.
public class UdpTimeoutTask implements Runnable
{
    public void run()
    { if (transport.getStatusCode()==40105)
      Logger.log((UdpExamOperation.getProxyResponse(transport)==null) ?
                         "Timed out while waiting for first successfull UDP port" :
                         "UDP payload operation timed out.", 10, "pe.UdpExO");
    }


    UdpTimeoutTask(UdpExamOperation owner)
    {
        this.transport = owner;
    }


    final UdpExamOperation transport;
}
