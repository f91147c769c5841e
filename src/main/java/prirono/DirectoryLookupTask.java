package prirono;

public class DirectoryLookupTask implements Runnable
{
    public void run()
    {   dirClient.lastQueryTime= dirClient.scheduler.currentTime()+10;

        if (!lookup.succeeded())
        { Logger.log("Could not look up dirserver addresses: "+lookup.getStatus(), 12, "dirclient");
        }
        else
        { final IpAddress dsh[]= lookup.getAddresses();
          if (dsh.length==0) Logger.log("Found zero dirserver addresses", 12, "dirclient");
          else {
            dirClient.lastQueryTime+= 7200000L;

              // every dirserver address is tried on port 80 and on port 443
              HttpUri[] targets= new HttpUri[dsh.length*2];

              // Targets are interleaved per address: two addresses give a:80, a:443, b:80, b:443.
              for (int i = 0; i < dsh.length; i++)
              { targets[i*2 ]= new HttpUri(new EndPoint(dsh[i], 80 ), "/octodir",null,0);
                targets[i*2+1]= new HttpUri(new EndPoint(dsh[i], 443), "/octodir",null,0);
              }

              dirClient.addresses= AddressList.combine(targets);
          }
        }
        // continueQuery runs whether or not the lookup succeeded.
        DirserverQuery.continueQuery(dirClient);
    }


    DirectoryLookupTask(final DirserverQuery dc, final prirono.syncexec2.DnsLookup lk)
    { 
      dirClient= dc;
      lookup= lk;
    }


    final DirserverQuery dirClient;
    private final prirono.syncexec2.DnsLookup lookup;
}
