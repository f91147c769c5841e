/*
 * Refreshes a split node after its protocol listeners may have replaced their protocols. Each
 * listener's inner protocol is compared by reference with the node's; a changed one gets a new key
 * derived from the old one, written into cloned arrays. The slots are always refilled, and a new
 * SplitNode reaches the listener only on change.
 */
package prirono;

public class ProtocolRefresh implements Runnable 
{    
  final SplitNode arbiter;
  private final ListenerHandler[] futures;
  private final ServerSlot[] links;
  private final SocketListener listener;

  @Override
  public void run()
  { 
    // Clones leave the current node's arrays untouched while the changes are collected.
    RouteKey keys[] = (RouteKey[])arbiter.componentKeys.clone();
    ComponentRoute prot[] = (ComponentRoute[])arbiter.components.clone();
    boolean anyChanges = false;
    for(int i = 0; i < arbiter.components.length; i ++)
    {
      // If the protocol changed, replace it.
      PrefixStreamType changedProt = (PrefixStreamType)futures[i].getListener();
      if(changedProt.inner != arbiter.components[i]) 
      {
        anyChanges = true;
        prot[i] = changedProt.inner;
        keys[i] = new RouteKey(changedProt.inner, arbiter.componentKeys[i]);
      }
    }
    // Runs whether or not anything changed.
    ServerSlot.fill(keys, links);
    if(anyChanges) 
    {
      // Hand the listener a new node built on the changed protocols 
      SplitNode replacement = new SplitNode(prot, keys, arbiter.attributes);
      listener.setLocalAddress(replacement); 
    } 
  }
  
  ProtocolRefresh(SplitNode anArbiter,
          ListenerHandler[] protocolListeners,
          ServerSlot[] ordinates,
          SocketListener aListener)
  { 
    futures = protocolListeners;
    links = ordinates;
    listener = aListener;
    arbiter = anArbiter;
  } 
}
