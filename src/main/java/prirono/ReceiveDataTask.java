/*
 * Runnable that calls the parent's onInit in client mode, wraps the parent in a buffered component
 * and has the owner execute a ReadDataTask on it.
 */
package prirono;

public class ReceiveDataTask implements Runnable {
    final HandshakeSocket owner;

    @Override
    public void run() {

        if (HandshakeSocket.isDebugEnabled()) {
            HandshakeSocket.logDebugFor(owner, "receiveData executed: " + HandshakeSocket.getAddress(owner));
            HandshakeSocket.logDebugFor(owner, "channel.getReasonString(): " + HandshakeSocket.getParentOf(owner).getReason());
        }

        if (HandshakeSocket.isClientMode(owner)) {
            HandshakeSocket.getParentOf(owner).onInit();
        }

        // The holder exists before the task, so ReadDataTask receives the same holder whose handle
        // runs it.
        final TaskHolder taskHolder = new TaskHolder();
        taskHolder.handle = new prirono.syncexec2.BufferedComponent(HandshakeSocket.getParentOf(owner),
            1, 9999);
        taskHolder.task = new ReadDataTask(this, taskHolder);

        HandshakeSocket.executeTask(owner, taskHolder.handle, taskHolder.task);

        // Only in debug mode is a completion task added, after execution was requested.
        if (HandshakeSocket.isDebugEnabled()) {
            taskHolder.handle.addCompletion(new ContainerFinishedTask(this, taskHolder));
        }
    }

    ReceiveDataTask(HandshakeSocket owner) {
        this.owner = owner;
    }

    static HandshakeSocket getOwner(ReceiveDataTask task) {
        return task.owner;
    }
}
