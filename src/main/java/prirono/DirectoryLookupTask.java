/*
 * Completion task for a DNS lookup of directory servers. It moves the client's next query time
 * forward, turns each resolved address into HTTP targets, stores them on the client, and then
 * starts a directory query.
 */
package prirono;

public class DirectoryLookupTask implements Runnable
{
    public void run()
    {   dirClient.lastQueryTime= dirClient.scheduler.currentTime()+10;

        if (!lookup.isDone())
        { Logger.log("Could not look up dirserver addresses: "+lookup.getStatusName(), 12, "dirclient");
        }
        else
        { final IpAddress2 dsh[]= lookup.collectResults();
          if (dsh.length==0) Logger.log("Found zero dirserver addresses", 12, "dirclient");
          else {
            dirClient.lastQueryTime+= 7200000L;

              // every dirserver address is tried on port 80 and on port 443
              HttpAddress[] targets= new HttpAddress[dsh.length*2];

              // Slot i*2 gets port 80 and slot i*2+1 gets port 443. For example, three addresses
              // fill six entries.
              for (int i = 0; i < dsh.length; i++)
              { targets[i*2 ]= new HttpAddress(new EndPoint(dsh[i], 80 ), "/octodir",null,0);
                targets[i*2+1]= new HttpAddress(new EndPoint(dsh[i], 443), "/octodir",null,0);
              }

              dirClient.addresses= AddressList.of(targets);
          }
        }
        // The query starts whether or not the lookup succeeded.
        DirserverQuery.startQuery(dirClient);
    }


    DirectoryLookupTask(final DirserverQuery dc, final prirono.syncexec2.DnsLookup lk)
    { 
      dirClient= dc;
      lookup= lk;
    }


    final DirserverQuery dirClient;
    private final prirono.syncexec2.DnsLookup lookup;
}
