package prirono;

import java.io.IOException;

import prirono.collect.util.Collection;
import prirono.syncexec2.CheckStatusBase;
import prirono.syncexec2.SyncTSComponent;

public abstract class FetchingComponent 
    extends CheckStatusBase
    implements Executable
{
    protected final NetworkTransport taskMaster;
    
   /**
    * Fetch the processed tasks. 
    * @param msToWait Milliseconds to wait for new tasks.
    */
   
    public abstract Collection fetch(final long msToWait) throws IOException;

    @Override
    public abstract void execute();
     
    /**
     * Fetch the processed tasks with a wait time of 0. 
     * @throws IOException as thrown by {@link #fetch(long)}
     */
    
    public final Collection fetchAll() throws IOException 
    { 
        // A wait of 0 ms returns whatever has already been processed.
        return fetch(0); 
    }
    
    /**
     * Intentionally does nothing; subclasses cannot override it because it is final.
     */
    public final void attachTo(SyncTSComponent aContext) 
    {
    }
    
    protected FetchingComponent(final NetworkTransport aTaskMaster) {
        taskMaster = aTaskMaster; 
    }
    
    /**
     * Runs on the component once this became the active selector: the select thread is woken to
     * fetch with it.
     */
    public void finishFetch() {
        wakeup();
    }

    /**
     * Wakes a blocked fetch and returns this.
     */
    public abstract FetchingComponent wakeup();
}
