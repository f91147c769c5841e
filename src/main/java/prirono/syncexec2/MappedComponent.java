/*
 * Keeps one OperationRegistration per endpoint or socket, recording the read handler or write
 * handler bound through it, and detaches every registration when the component shuts down.
 * bindHandler and bindListener install the handler on the object and store it in the registration.
 * The unbind methods remove the handler and clear that field.
 */
package prirono.syncexec2;

import prirono.Callback2;
import prirono.ConnectionEndpoint;
import prirono.PeerSocket;
import prirono.Stoppable;
import prirono.collect.util.HashMap;

public abstract class MappedComponent extends RunnableComponent {
    private HashMap taskMap;

    @Override
    protected void onPrepare()  {
        // taskMap is cleared before detaching and the loop checks it again, so registrations made
        // during detach are also detached instead of being lost.
        while(this.taskMap!=null) {
            if (this.taskMap.size()==1) {
                OperationRegistration remove = (OperationRegistration)this.taskMap.getFirstValue();
                this.taskMap = null;
                remove.detach();
            }
            else {
                // Copying the values into an array first lets detach change taskMap without
                // disturbing the walk.
                OperationRegistration[] tasks = new OperationRegistration[this.taskMap.size()];
                this.taskMap.values(tasks);
                this.taskMap = null;
                for(int i = 0;i<tasks.length; i++) {
                    tasks[i].detach();
                }
            }
        }
        super.onPrepare();
    }
    private OperationRegistration mapTask(Listener listener) {
        OperationRegistration registration;
        // The map is created lazily with capacity 4; only an existing map is searched for a
        // registration.
        if (this.taskMap==null) {
            this.taskMap = new HashMap(4);
        }
        else {
            registration = (OperationRegistration)this.taskMap.get(listener);
            if (registration!=null) {
                return registration;
            }
        }
        registration = new OperationRegistration(this, listener);
        return registration;
    }
    protected final void bindHandler(ConnectionEndpoint synchronizing, Stoppable handler) {
        synchronizing.installReadHandler(handler);
        mapTask(synchronizing).readListener = handler;
    }
    protected final void unbindHandler(ConnectionEndpoint synchronizing, Stoppable handler) {
        synchronizing.removeReadHandler(handler);
        mapTask(synchronizing).readListener = null;
    }
    protected final void bindListener(PeerSocket socket, Callback2 handler) {
        socket.installWriteHandler(handler);
        mapTask(socket).writeHandler = handler;
    }
    protected final void unbindListener(PeerSocket socket, Callback2 handler) {
        socket.removeWriteHandler(handler);
        mapTask(socket).writeHandler = null;
    }
    public MappedComponent(SyncTSComponent c) {
        super(c);
    }

    static HashMap taskMapOf(MappedComponent component) {
        return component.taskMap;
    }
}
