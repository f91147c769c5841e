/*
 * Wraps a NIO Selector as a fetching component. fetch blocks in select and returns the attachments
 * of the ready keys, execute closes the selector once, and wakeup releases a blocked select. The
 * closed and selecting flags let a close from another thread wake a select that is in progress.
 * Any I/O failure or closed selector during fetch closes the wrapper and is rethrown as an
 * IOException.
 */
package prirono;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Collection;
import prirono.syncexec2.SyncIOException;

public final class NioSelectorWrapper extends FetchingComponent
{
    @Override
    public final Collection fetch ( long timeout ) throws IOException
    {
        try
        {
            if ( closed )
                throw new SyncIOException();
            try
            {
                this.selecting = true;
                selector.select(timeout);
                // closed is checked again after select, so a close that woke the selector ends in
                // SyncIOException instead of returning keys.
                if ( closed )
                    throw new SyncIOException();
            }
            finally
            {
                this.selecting = false;
            }
            return collectSelectedKeys();
        }
        catch ( IOException ex )
        {
            execute(); // close the selector
            throw ex;
        }
        catch ( ClosedSelectorException ex )
        {
            execute(); // close the selector
            // The unchecked ClosedSelectorException is turned into SyncIOException, so callers
            // deal only with IOException.
            throw new SyncIOException();
        }
    }

    NioSelectorWrapper ( NetworkTransport p_net, Selector selector )
    {
        super(p_net);
        this.selector = selector;
    }

    @Override
    public final void execute ()
    {
        try
        {
            if ( ! closed )
            {
                // closed is set before wakeup and close, so a fetch woken here sees it on its
                // recheck.
                closed = true;
                if ( selecting )
                    selector.wakeup();
                selector.close();
            }
        }
        catch ( IOException ex2 )
        {
            Logger.logFull("When closing selector: " + ex2, null, 138, "nio");
        }
    }

    private Collection collectSelectedKeys () throws IOException
    {
        Set<SelectionKey> s = selector.selectedKeys();
        if ( s == null )
        {
            Logger.logLevel("selectedKeys is null!", 138, "nio");
            throw new IOException("Selected keys are null");
        }
        // The keys' attachments are returned, not the keys. The selected set is cleared so the
        // next select reports only newly ready keys.
        Object[] ar = s.toArray();
        for ( int i = 0; i < ar.length; i++ )
            ar[i] = ((SelectionKey) ar[i]).attachment();
        s.clear();
        return new CircularArrayList(ar, false);
    }

    @Override
    public final FetchingComponent wakeup ()
    {
        if ( !closed )
            selector.wakeup();
        return this;
    }

    private boolean closed = false;
    private boolean selecting = false;
    final Selector selector;
}
