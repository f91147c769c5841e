/*
 * Walks the keys of the listener map, each of which is itself a set of listeners, and fires every
 * set with the single status given at construction. The state manager is stored but not read by
 * run.
 */
package prirono;

import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSDelegate;

public class ListenerNotifyTask implements Runnable {

    final StateManager manager;
    private final HashObjectSet listeners;
    private final Status target;

    @Override
    public void run() {
        IIterator it = listeners.mapIterator();
        while(it.hasNext2()) {
            SyncTSDelegate.fireAll((HashObjectSet)it.next(), target);
        }
    }
ListenerNotifyTask(StateManager object,HashObjectSet listeners,Status target){
this.manager = object;
this.listeners = listeners;
this.target = target;
}
}
