/*
 * Checks a time request after its TCP connect. If the request has stopped, its client task fails
 * with the request's status; if the client task is done, the request is sent; otherwise the
 * failure is logged and handled as a connect result.
 */
package prirono;

public class TimeServerConnectCheck implements Runnable
  {final TimeRequest timeGetter;
  
  @Override
  public void run()
    {if (!timeGetter.isRunning ())
      {TimeRequest.clientTaskOf(timeGetter).fail (TimeRequest.statusOf(timeGetter));
      }
    else if (TimeRequest.clientTaskOf(timeGetter).isDone())
      {TimeRequest.sendRequest (timeGetter);
      }
    else
      {Logger.logLevel("TCP connection to timeserver "+timeGetter.serverKey+" failed: "+TimeRequest.clientTaskOf(timeGetter).getStatusName(),12,"TimeGetter");
      TimeRequest.handleResult (timeGetter,TimeRequest.clientTaskOf(timeGetter),"connect");
      }
    }

  TimeServerConnectCheck (final TimeRequest s)
    {timeGetter=s;
    }
  
  }
