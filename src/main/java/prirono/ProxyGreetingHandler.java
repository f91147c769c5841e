/*
 * Second stage of accepting a proxied connection. After a reader has buffered the first bytes, it
 * routes the connection to the receiver bound on the requested subport, or closes it. When the
 * auto-greet port is non-negative it must equal the received subport, and the buffered bytes are
 * then not passed on.
 */
package prirono;

public class ProxyGreetingHandler implements Runnable
{
    /**
     * Reads a subport short, looks it up in the prefix table under the dispatcher's lock, and
     * hands the connection to the bound ReceiverTransport. Every failure path closes the connection.
     */
    public void run()
    { if (!reader.isDone())
      { if (PrefixDispatcher.getRegistry(server).config.logEnabled)
          Logger.log(connection+" --> "+PrefixDispatcher.addressOf(server)+": couldn't read port number: " +
                         reader.getStatusName(), 15, "socksys");

        connection.close();
      }
      else
      { prirono.util.OctoBuffer qp= reader.getBufferSource();
        short subPort= qp.peekShort(0);
        Object poppointes;

        // The prefix table is read under the dispatcher's lock. The key is the signed short, boxed
        // as a Short.
        synchronized (PrefixDispatcher.getLock(server))
        { poppointes= PrefixDispatcher.getPrefixes(server).get(new Short(subPort));
        }

        if (poppointes instanceof ReceiverTransport)
        { final ReceiverTransport gam= (ReceiverTransport) poppointes;

          if (autoGreetPort>=0)
          {if ((subPort&0xFFFF)!=autoGreetPort) //really check against overflow?
             {
                  Logger.log("Aborting "+connection+" --> "+PrefixDispatcher.addressOf(server)+": " +
                                 "We autogreeted "+autoGreetPort+" but they sent "+subPort, 15, "socksys");

                  connection.close();
                  return;
             }
           // After an auto-greet the buffered subport bytes are dropped, so writePacket gets null
           // instead of the buffer.
           qp= null;
          }

          connection.writePacket(gam.getComponent(), qp, gam.handler);
        }
        else
        {
          // Anything other than a ReceiverTransport, including null, is rejected.
          if (PrefixDispatcher.getRegistry(server).config.logEnabled)
                 Logger.logWith(poppointes, "Rejecting "+connection+" --> "+PrefixDispatcher.addressOf(server)+
                                     ": no listener bound on subport "+subPort, 15, "socksys");

          connection.close();
    }   }   }


    ProxyGreetingHandler(PrefixDispatcher server, final prirono.syncexec2.BufferedComponent reader, PacketBase connection, int autoGreetPort)
    {
        this.server = server;
               this.reader= reader;
        this.connection= connection;
        this.autoGreetPort= autoGreetPort;
    }

    final PrefixDispatcher server;
    private final prirono.syncexec2.BufferedComponent reader;
    private final PacketBase connection;
    private final int autoGreetPort;
}
