/*
 * Bridges a subclass's NIO channel to Link: the flag passed to setKeepAlive2 becomes the channel's
 * blocking mode, openStream registers the channel with a selector, and execute closes it. Closed
 * channels are tolerated rather than reported.
 */
package prirono;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractSelectableChannel;

import prirono.syncexec2.CheckStatusBase;

/**
 * Adapts a selectable NIO channel to a {@link Link}.
 */
public abstract class SelectableChannelAdapter extends CheckStatusBase implements Link
{
    abstract AbstractSelectableChannel getChannel();

    @Override
    public final void setKeepAlive2(boolean f3)
    {
        // ClosedChannelException is caught before its superclass IOException, so a closed channel
        // is ignored and other errors are logged.
        try
        {
            final AbstractSelectableChannel channel = getChannel();
            channel.configureBlocking(f3);
        }
        catch(ClosedChannelException e)
        {
            // already closed
        }
        catch(IOException e)
        {
            Logger.logFull("When configureing blocking: " + e, (String) null, 138, "nio");
        }
    }

    @Override
    public final AbstractTask openStream(FetchingComponent eventStream)
    {
        SelectionKeyHandle selectionKeyHandle = null;
        // The event stream must be a NioSelectorWrapper, or the cast throws.
        final NioSelectorWrapper eventLoop = (NioSelectorWrapper) eventStream;
        try
        {
            AbstractSelectableChannel chan = getChannel();
            // Registered with no interest ops; a closed channel leaves the result null.
            SelectionKey sk = chan.register(eventLoop.selector, 0);
            selectionKeyHandle = new SelectionKeyHandle(this, eventStream, sk);
        }
        catch(ClosedChannelException e)
        {
            // we never get seen as registered
        }
        return selectionKeyHandle;
    }

    @Override
    public void execute()
    {
        try
        {
            final AbstractSelectableChannel channel = getChannel();
            // A null channel means there is nothing to close.
            if(channel != null)
                channel.close();
        }
        catch(IOException e)
        {
            Logger.logFull("When closing socket: " + e, (String) null, 138, "nio");
        }
    }
}
