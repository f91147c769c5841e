/*
 * Drives one step of an SSL handshake. If the engine has a delegated task, it runs as a blocking
 * operation with a completion limit of 15000 and resumes with the finish task when done. Otherwise
 * the current handshake status is recorded and the start task is posted.
 */
package prirono;

import prirono.syncexec2.BlockingOperation;
import prirono.syncexec2.ExecutionWrapper;

public class SslTaskRunner implements Runnable {
    final SslHandshaker owner;

    SslTaskRunner(SslHandshaker handshaker) {
        owner = handshaker;
    }

    @Override
    public void run() {
        final Runnable runnable = SslHandshaker.getEngine(owner).takeDelegatedTask();
        if (runnable != null) {
            final BlockingOperation task = new RunnableTask(this, owner.component, "ssl delegated task", runnable);
            task.scheduleWithCompletion(15000);
            SslHandshaker.listen(owner, new ExecutionWrapper(task), SslHandshaker.getFinishTask(owner));
        } else {
            // Reached only when no delegated task is left; the status is stored before the start
            // task is posted, so that task sees it.
            SslHandshaker.setHandshakeStatus(owner, SslHandshaker.getEngine(owner).engine.getHandshakeStatus());
            owner.post(SslHandshaker.getStartTask(owner));
        }
    }
}
