package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.syncexec2.Status;
import prirono.syncexec2.Launchable;
import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.StatusCode;
import prirono.syncexec2.SyncStatus;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.TaskFactory;

/**
 * Queues ConnectTasks until a peer is attached, then serves them with the first peer in the list.
 * A connector is started only while connecting is false.
 */
public abstract class PeerConnectorBase extends LifecycleComponent 
{
    
    /** Attempt to connect to a peer.
    */
   final void addPending ( ConnectTask ctt )
   {
       // When a peer is present the task is served at once. Otherwise it waits, and a connector is
       // started unless one is already running.
       if ( ! peers.isEmpty() )
           ctt.onSessionInfo((Multiplexer) peers.getFirstKey());
       else
       {
           connectors.add(ctt);
           if ( ! connecting )
               startConnector();
       }
   }

    /** Adds p_peer as a peer on this PeerConnector.
    */
   public final void attachPeer ( Multiplexer p_peer )
   {
       if ( isIdle() )
           p_peer.shutdownWith(new SyncStatus("peer deconfiguration race"));
       else
       if ( p_peer.isRunning() )
       {
           // Only active peers are kept. Every waiting task is handed this peer, and a removal
           // task on peers is registered as a listener of the peer.
           peers.add(p_peer);
           while (!connectors.isEmpty())
               ((ConnectTask) connectors.removeFirst()).onSessionInfo(p_peer);
           p_peer.runOrDefer(TaskFactory.createCollectionRemoveTask(peers,p_peer));
       }
   }

    /** Shuts down all peers with sync and closes this PeerConnector.
    */
   final void failPending ( SyncStatus sync )
   {
       while ( ! peers.isEmpty() )
           ((Multiplexer) peers.removeFirst()).shutdownWith(sync);
       shutdownWith((Status) sync);
   }

    static void reportFailure ( PeerConnectorBase p_base, ShutdownState p_reason, String p_model )
    {
        p_base.reportFailure(p_reason, p_model);
    }

    private void reportFailure ( ShutdownState p_reason, String p_model )
    {
        // A finished state that claims success still produced no peer, so it becomes failure
        // 40029. Only the oldest waiting task is failed.
        if ( p_reason.isDone() )
            p_reason = new StatusCode(40029, "Claimed success but produced no new mux");
        if ( ! connectors.isEmpty() )
            ((ConnectTask) connectors.removeFirst()).reportFailure(p_reason,p_model);
    }

    private void startConnector ()
    {
        Launchable pc = createConnector();
        // A connector that is already finished at creation fails the oldest waiting task at once
        // and leaves connecting unset.
        if ( pc.isIdle() )
            reportFailure(pc, "peerconnector");
        else
        {
            connecting = true;
            attachWatcher(pc);
            pc.start();
            pc.runOrDefer(new PeerConnectTask(this,pc));
        }
    }

    /** Handles p_peer when it is the first peer.
    */
   final void removePeer ( Multiplexer p_peer )
   {
       // Moves p_peer from the front to the back so later tasks get another peer first. Does
       // nothing unless p_peer is first.
       if (!peers.isEmpty() && peers.getFirstKey() == p_peer)
       {
           peers.removeFirst();

           peers.addLast(p_peer);
       }
   }


    /** Reports failure to the first waiting task and fails all peers.
     */
    @Override
    protected final void onPrepare ()
    {
        // The oldest waiting task is failed with this component's own state before the peers are
        // shut down and this is closed.
        reportFailure(this, "peermodel");
        failPending(getStopReason());
    }


    /** This attribute maintains the set of {@link ConnectTask}s
     *  which are awaiting the connection of the first peer.
     */
    final CircularArrayList connectors = new CircularArrayList();

    /** This attribute maintains the set of peers to this peerconnector.
     */
    final CircularArrayList peers = new CircularArrayList();

    /** Flag indicating a connection attempt is in progress.
     */
    boolean connecting;
    
    /** Human readable name; passed by subclass.
     */
    final String name;

    protected PeerConnectorBase ( SyncTSComponent p_path, String p_name )
    {
        super(p_path);
        name = p_name;
    }
    
    protected abstract Launchable createConnector ();

    protected abstract TransportFactory createModel(int p_quality);
    
    protected abstract TransportFactory createDefaultModel();
    
    protected abstract void applyModel(ConnectionHandler p_connectionHandler, int p_model);
    
    protected abstract TransportFactory createFallbackModel();

    /** Hands a channel that the peer opened to whatever listens on its octoport. */
    abstract void addChannel(IntercomSocket channel, int port);
    
}
