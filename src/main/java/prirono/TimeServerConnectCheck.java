package prirono;

public class TimeServerConnectCheck implements Runnable
  {final TimeRequest timeGetter;
  
  @Override
  public void run()
    {if (!timeGetter.isActive ())
      {TimeRequest.getReader(timeGetter).accept (TimeRequest.getBuffer(timeGetter));
      }
    else if (TimeRequest.getReader(timeGetter).isReady())
      {TimeRequest.retry (timeGetter);
      }
    else
      {Logger.logLevel("TCP connection to timeserver "+timeGetter.serverName+" failed: "+TimeRequest.getReader(timeGetter).getStatusName(),12,"TimeGetter");
      TimeRequest.fail (timeGetter,TimeRequest.getReader(timeGetter),"connect");
      }
    }

  TimeServerConnectCheck (final TimeRequest s)
    {timeGetter=s;
    }
  
  }
