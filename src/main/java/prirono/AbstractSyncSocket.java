/*
 * Base socket that narrows the stream calls: each read takes at most 100000 bytes, reader writes
 * are uncapped, and array writes are wrapped in a buffer and capped at their length. Shutdown runs
 * the subclass hook only while the socket is active and then drops the write handler. Close and a
 * peer close both lead to shutdown. A request to move the socket to another component is refused
 * by shutting it down with code 40025.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public abstract class AbstractSyncSocket extends SocketHandlers implements PacketBase
  {public AbstractSyncSocket (final SyncTSComponent t)
    {super (t);
    }

  @Override
  public final void shutdown ()
    {if (isActive())
      onShutdown();
    // Runs even when the socket is inactive, so a repeated shutdown still clears the handler.
    removeWriteHandler (writeHandler);
    }

  @Override
  public final int readBytes (final OctoBuffer into)
    {return readUpTo (into,100*1000);
    }
  
  @Override
  public final int writeFrom (final DataReader into)
    {return writeFromLimit (into,Integer.MAX_VALUE);
    }

  @Override
  public int write (final byte[] a,final int offset,final int limit)
    {final DataReader reader=new OctoBuffer(a,offset,limit);
    return writeFromLimit (reader,limit);
    }
  
  protected abstract void onShutdown();

  @Override
  public void close ()
    {shutdown();
    }

  /** The peer's close ends this socket as well, as TcpSocket's does. */
  @Override
  public void onClosed ()
    {close();
    }

  @Override
  public void onInit ()
    {// Sockets run from their construction, as TcpSocket's; nothing is left to start.
    }
    
  @Override
  public boolean writePacket (final SyncTSComponent d2, final OctoBuffer j2, final ResultHandler r)
    {Logger.logLevel("Attempt to move "+this+" to "+d2,5,"socksys");
    shutdownWithCode(40025);
    return false;
    }

  @Override
  public boolean isActive ()
    {return isRunning();
    }

  @Override
  public boolean isFinished ()
    {return isDone();
    }

  @Override
  public boolean isBusy ()
    {return false;
    }  
  }
