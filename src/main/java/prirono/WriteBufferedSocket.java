/*
 * Wraps a channel with a fixed-size write buffer. Small writes collect in the buffer, large ones
 * go straight to the inner channel, and what the inner channel cannot take is written later from
 * invoke, which runs as the inner write handler. writeOffset is the mode: -1 means the buffer
 * holds bytes from position 0 for the scheduled flush task, and 0 or more means a partial write
 * from that offset, during which new writes return 0. Shutdown waits as finRequested until the
 * buffered bytes are gone.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class WriteBufferedSocket extends DelegatingChannel implements Callback2
  {public WriteBufferedSocket (final PacketBase ch, final int size)
    {super (ch);
    bufferSize=size;
    // The threshold is the larger of size-20 and three quarters of size+1: 1000 gives
    // max(980,750)=980, and 40 gives max(20,30)=30.
    flushThreshold=Math.max(size-20,(size+1)*3/4);
    }
  
  public final prirono.util.AbstractTextAppender describe(final prirono.util.AbstractTextAppender af)
    {if (writeOffset>=0)
      af.appendNullable(" written ").appendInt(writeOffset).appendNullable(" of");
    if (bufferedLength!=0)
      af.appendNullable(" ").appendInt(bufferedLength).appendNullable(" buffered bytes");
    if (buffer==null)
      af.appendNullable("; no current buffer");
    if (finRequested)
      af.appendNullable("; has FIN");
    if (flushTask.isPending())
      af.appendNullable("; flush scheduled");
    if (writeHandler!=null)
      af.appendNullable("; write handler = ").appendObject(writeHandler);
    return af;
    }
    
  /**
   * Kept scheduled by updateFlushState while bytes or a waiting handler exist in buffering mode.
   */
  private final prirono.syncexec2.ScheduledAction flushTask=new WriteBufferTask(this, this, 2);
  private final int bufferSize,flushThreshold;
  private int writeOffset=-1,bufferedLength;
  private byte[] buffer;
  private boolean finRequested;
  /**
   * Set on each write attempt that passes the length check and on removeWriteHandler; read and set
   * elsewhere through the static accessors.
   */
  private boolean pendingWrite;
  private Callback2 writeHandler;
  
  @Override
  public Object handleControl (final int id, final Object data)
    {if (id==11)
      flushBuffer (true);
    return inner.handleControl (id,data);
    }

  /**
   * Caps length at what the reader has, and returns 0 during a partial write or after finish.
   */
  private int bufferFrom (DataReader dataSource, int length)
    {if (length>dataSource.available())
      length=dataSource.available();
    if (length<=0||!isWriteEnabled())
      return 0;
    pendingWrite=true;
    if (writeOffset>=0||isFinished())
      return 0;
    int written=0;
    // Are there previous bytes buffered?
    if (bufferedLength!=0)
      {// We won't write anything directly so reading into the
      // buffer will not cause reentrant calls.
      final int bufferRemaining=bufferSize-bufferedLength;
      // The data fits in the remaining space, so it is appended with no inner write, which keeps
      // the call free of reentrancy.
      if (length<=bufferRemaining)
        {written=dataSource.read4(buffer,bufferedLength,length);
        bufferedLength+=written;
        return written;
        }
      // Fill up left of buffer if used
      if (bufferedLength<flushThreshold)
        {final int localWritten=dataSource.read4(buffer,bufferedLength,bufferRemaining);
        written+=localWritten;
        bufferedLength+=localWritten;
        length-=localWritten;
        }
      // If the flush leaves bytes, the count accepted so far is returned and the rest waits.
      if (!flushBuffer (false))
        return written;
      }
    // Large writes bypass the buffer. If a whole buffer's worth or more still remains after the
    // direct write, one buffer is filled and invoke sends it later.
    if (length>=flushThreshold)
      {final int localWritten=inner.writeFromLimit (dataSource,length);
      written+=localWritten;
      length-=localWritten;
      if (length>=bufferSize)
        {buffer=new byte[bufferSize];
        bufferedLength=dataSource.read5(buffer);
        writeOffset=0;
        written+=bufferedLength;
        inner.installWriteHandler (this);
        return written;
        }
      }
    // A leftover below the threshold starts a new buffer and schedules the flush task.
    if (length>0)
      {buffer=new byte[bufferSize];
      written+=bufferedLength=dataSource.read4(buffer,0,length);
      updateFlushState();
      }
    return written;
    }
  
  /**
   * Same steps as bufferFrom for an array. For a remainder of a buffer size or more, it keeps a
   * reference to the caller's array instead of copying, so invoke reads those bytes later.
   */
  private int bufferBytes (final byte[] bufArg, int offsetArg, int lengthArg)
    {if (lengthArg<=0||!isWriteEnabled())
      return 0;
    pendingWrite=true;
    if (writeOffset>=0||isFinished())
      return 0;
    int written=0;
    // Are there previous bytes buffered?
    if (bufferedLength!=0)
      {// We won't write anything directly so reading into the
      // buffer will not cause reentrant calls.
      final int bufferRemaining=bufferSize-bufferedLength;
      if (lengthArg<=bufferRemaining)
        {System.arraycopy (bufArg,offsetArg,buffer,bufferedLength,lengthArg);
        bufferedLength+=lengthArg;
        return lengthArg;
        }
      // Fill up left of buffer if able.
      if (bufferedLength<flushThreshold)
        {System.arraycopy (bufArg,offsetArg,buffer,bufferedLength,bufferRemaining);
        offsetArg+=bufferRemaining;
        lengthArg-=bufferRemaining;
        written+=bufferRemaining;
        bufferedLength+=bufferRemaining;
        }
      if (!flushBuffer (false))
        return written;
      }
    if (lengthArg>=flushThreshold)
      {final int localWritten=inner.write (bufArg,offsetArg,lengthArg);
      written+=localWritten;
      offsetArg+=localWritten;
      lengthArg-=localWritten;
      if (lengthArg>=bufferSize)
        {buffer=bufArg;
        writeOffset=offsetArg;
        bufferedLength=lengthArg;
        written+=lengthArg;
        inner.installWriteHandler (this);
        return written;
        }
      }
    if (lengthArg>0)
      {buffer=new byte[bufferSize];
      System.arraycopy (bufArg,offsetArg,buffer,0,lengthArg);
      bufferedLength=lengthArg;
      written+=lengthArg;
      updateFlushState();
      }
    return written;
    }

  @Override
  public final void invoke ()
    {if (bufferedLength<=0)
      Assert.logAssertion (false,describe(new prirono.util.CharArray("writeCallback called on "+this)).toString());
    final int written=inner.write (buffer,writeOffset,bufferedLength);
    if (isActive())
      {writeOffset+=written;
      bufferedLength-=written;
      if (bufferedLength>0)
        return;
      if (finRequested)
        {inner.shutdown();
        writeOffset=Integer.MAX_VALUE;
        }
      }
    resetBuffer();
    }
  
  /**
   * The flush task runs only in buffering mode, and only when bytes or a waiting handler exist.
   */
  private void updateFlushState()
    {flushTask.setScheduled(
      writeOffset<0&&
      (bufferedLength!=0||writeHandler!=null));
    }

  /**
   * Returns to buffering mode with no buffer and unhooks from the inner channel.
   */
  private void resetBuffer()
    {writeOffset=-1;
    bufferedLength=0;
    buffer=null;
    inner.removeWriteHandler (this);
    updateFlushState();
    }
  
  @Override
  public final int writeFromLimit (final DataReader from,final int limit)
    {final int result=bufferFrom (from,limit);
    if (isFinished())
      removeWriteHandler (null);
    return result;
    }
  
  @Override
  public final boolean isBusy ()
    {return !finRequested&&inner.isBusy();    
    }

  @Override
  public final void installWriteHandler (Callback2 cb)
    {if (!isFinished())
      {if (writeHandler!=null&&writeHandler!=cb)
        Logger.logLevel(writeHandler+" already interested in writing "+this+". Discards in favor of "+cb,5,"WBuffer");
      writeHandler=cb;
      updateFlushState();
      }
    }

  @Override
  public final int write (final byte[] bufArg, final int offsetArg, final int lengthArg)
    {final int written=bufferBytes (bufArg,offsetArg,lengthArg);
    if (isFinished())
      removeWriteHandler (null);
    if (written>lengthArg)
      Assert.logAssertion (false,"Write "+offsetArg+"+"+lengthArg+" about to return "+written);
    return written;
    }
  
  @Override
  public final void shutdown ()
    {writeHandler=null;
    if (flushBuffer (false))
      inner.shutdown();
    else
      finRequested=true;
    }

  /**
   * Returns true when nothing is left buffered, and false during a partial write. If the inner
   * channel takes only part, the rest becomes a partial write: 980 buffered with 600 written
   * leaves 380 from offset 600.
   */
  private boolean flushBuffer (final boolean force)
    {if (bufferedLength==0)
      return true;
    if (writeOffset>=0)
      return false;
    if (bufferedLength<flushThreshold&&writeHandler!=null&&!force)
      Assert.logAssertion (false,"Flushing short buffer on WBufferedSocket with write handler set");
    final int written=inner.write (buffer,0,bufferedLength);
    if (written==bufferedLength)
      {bufferedLength=0;
      buffer=null;
      return true;
      }
    else
      {bufferedLength-=written;
      writeOffset=written;
      inner.installWriteHandler(this);
      return false;
      }
    }

  @Override
  public final boolean writePacket (final SyncTSComponent d2, final OctoBuffer j2, final ResultHandler r)
    {if (writeHandler!=null)
      Assert.logAssertion (false,"Attempt to move "+this+" with active write handler "+writeHandler);
    writeHandler=null;
    if (isFinished()) return false;
    inner.removeWriteHandler (this);
    if (writeOffset<0)
      writeOffset=0;
    return inner.writePacket (d2,j2, new ConnectResultHandler(this,r));
    }

  @Override
  public final void removeWriteHandler (Callback2 w)
    {if (w==null||writeHandler==w||writeHandler==null)
      {pendingWrite=true;
      writeHandler=null;
      }
    else
      Logger.logLevel("Attempt to unset write handler "+w+", but current handler is "+writeHandler,5,"WBuffer");
    }
  
  @Override
  public final String toString()
    {return inner+" (WBuffered)";
    }

  @Override
  public final void register (final prirono.syncexec2.SyncStatus event)
    {if (isActive())
      if (bufferedLength!=0)
    {if (finRequested)
      {Logger.logLevel("DATA LOSS IMMINENT!\nStop called on "+this+" after writeFinEx(), but with "+bufferedLength+" bytes of witten data still buffered.",
        138,"WBuffer");
      }
    if (writeOffset<0)
      writeOffset=0;
    invoke();
    resetBuffer();
    }
    inner.register (event);
    }
  
  /**
   * While this returns false, the write calls accept nothing.
   */
  protected boolean isWriteEnabled()
    {return true;
    }

  /**
   * Package-level static accessors expose the buffering state to other classes in the package.
   * Setting fields this way does not reschedule the flush task; runFlush does.
   */
  static void setWriteOffset (final WriteBufferedSocket socket, final int i)
    {socket.writeOffset=i;
    }

  static Callback2 getWriteHandler (final WriteBufferedSocket socket)
    {return socket.writeHandler;
    }

  static boolean flushBufferOf (final WriteBufferedSocket socket, final boolean b)
    {return socket.flushBuffer (b);
    }

  static boolean isPendingWrite (final WriteBufferedSocket socket)
    {return socket.pendingWrite;
    }

  static int getWriteOffset (final WriteBufferedSocket socket)
    {return socket.writeOffset;
    }

  static int getBufferSize (final WriteBufferedSocket socket)
    {return socket.bufferSize;
    }

  static void setPendingWrite (final WriteBufferedSocket socket, final boolean b)
    {socket.pendingWrite=b;
    }

  static void runFlush (final WriteBufferedSocket socket)
    {socket.updateFlushState();
    }

  static byte[] getBuffer (final WriteBufferedSocket socket)
    {return socket.buffer;
    }

  static void setBuffer (final WriteBufferedSocket socket, final byte[] b)
    {socket.buffer=b;
    }

  static int getBufferedLength (final WriteBufferedSocket socket)
    {return socket.bufferedLength;
    }

  static void setBufferedLength (final WriteBufferedSocket socket, final int i)
    {socket.bufferedLength=i;
    }

  static boolean isFinRequested (final WriteBufferedSocket socket)
    {return socket.finRequested;
    }

  static void setFinRequested (final WriteBufferedSocket socket, final boolean b)
    {socket.finRequested=b;
    }

  static void setHandlerOf (final WriteBufferedSocket socket, final Callback2 h)
    {socket.writeHandler=h;
    }
  }
