/*
 * A selector-registered operation on a link, whose lifecycle rests on one field: result is null
 * while running and set once by complete(). The constructor registers under selector.lock and
 * opens a stream task through the selector's pending callback, waking the callback when the
 * selector is not dispatching. If the selector is closed or no task opens, it executes the link
 * and throws SyncIOException. complete() records the first status, deregisters, shuts down,
 * executes the task and the link, then runs the completion set. post, tryPost and runOrDefer all
 * just add to that set.
 */
package prirono;

import java.io.IOException;

/**
 * A helper class for the tcp selector. Represents a pending operation that
 * works on a link.
 */
public abstract class PendingOperation extends SelectableSocket
        implements prirono.syncexec2.Listener {
    /**
     * Any later complete() call returns early, so the first non-null status is final.
     */
    prirono.syncexec2.Status result = null;
    final TcpSelector selector;
    private final Link link;
    AbstractTask currentTask;
    private final prirono.syncexec2.RunnableSet completion =
            new prirono.syncexec2.RunnableSet();

    PendingOperation(TcpSelector selector, Link link) throws IOException {
        super(selector.component);
        this.selector = selector;
        this.link = link;
        link.setKeepAlive2(false);
        synchronized (selector.lock) {
            if (!selector.closed) {
                selector.registrations.add(this);
                // Without a pending callback the operation stays registered with no current task;
                // applyInterest and restart check currentTask for null.
                if (TcpSelector.getPendingCallback(selector) != null) {
                    if (!selector.dispatching) {
                        TcpSelector.getPendingCallback(selector).wakeup();
                    }
                    currentTask = link.openStream(TcpSelector.getPendingCallback(selector));
                    // If no task opens, the registration is undone and the link executed before
                    // throwing, so the selector keeps no registration for a failed operation.
                    if (currentTask == null) {
                        selector.registrations.remove(this);
                        link.execute();
                        throw new prirono.syncexec2.SyncIOException();
                    }
                    currentTask.setValue(this);
                }
            } else {
                link.execute();
                throw new prirono.syncexec2.SyncIOException();
            }
        }
    }

    public final void onStatus(prirono.syncexec2.SyncStatus status) {
        complete(status);
    }

    public final String describeStatus() {
        return result == null ? "Running" : result.getDetail().toString();
    }

    public final void abort() {
        // Completes with the abort status; ignored if the operation already has a result.
        complete(prirono.syncexec2.StatusFactory.forCode(40036));
    }

    public final Object getResult() {
        return result;
    }

    @Override
    public final boolean isDone() {
        return result != null;
    }

    @Override
    public final boolean isRunning() {
        return result == null;
    }

    public final boolean isSuccessful() {
        return false;
    }

    @Override
    public final boolean isClosed() {
        return completion.isClosed();
    }

    @Override
    protected final void applyInterest(int interest) {
        // The interest is passed on as the task's timeout, and the selector is woken only when it
        // is not already dispatching.
        if (currentTask != null) {
            currentTask.setTimeout(interest);
            if (!selector.dispatching) {
                TcpSelector.wakeActive(selector);
            }
        }
    }

    /**
     * Deregistration happens under selector.lock, while the task, the link and the completion
     * runnables run outside it.
     */
    final void complete(prirono.syncexec2.Status status) {
        if (this.result != null) {
            return;
        }
        this.result = status;
        synchronized (selector.lock) {
            selector.registrations.remove(this);
        }
        shutdown();
        if (currentTask != null) {
            currentTask.execute();
        }
        link.execute();
        completion.run();
    }

    /**
     * Executes the current task, then opens a new one and reapplies this as its value along with
     * the current interest. If none opens, currentTask becomes null and later interest changes are
     * ignored.
     */
    final void restart() {
        if (currentTask != null) {
            currentTask.execute();
        }
        currentTask = link.openStream(TcpSelector.getPendingCallback(selector));
        if (currentTask != null) {
            currentTask.setValue(this);
            currentTask.setTimeout(getInterest());
        }
    }

    public final boolean addCompletion(Runnable runnable) {
        return completion.addChecked(runnable);
    }

    public final boolean removeCompletion(Runnable runnable) {
        return completion.remove(runnable);
    }

    /**
     * Returns 10000 while no result exists, otherwise the result's code.
     */
    public final int statusCodeNow() {
        return result == null ? 10000 : result.getCode();
    }

    @Override
    public boolean isShutdown() {
        // True only when a result exists and its code counts as an error code.
        return result != null && prirono.syncexec2.StatusMessages.isErrorCode(result.getCode());
    }

    @Override
    public int getStatusCode() {
        return statusCodeNow();
    }

    @Override
    public boolean hasRunningStatus() {
        return isRunning();
    }

    @Override
    public String getStatusName() {
        return describeStatus();
    }

    @Override
    public Object getReason() {
        return result;
    }

    @Override
    public boolean hasShutdown() {
        return isShutdown();
    }

    @Override
    public boolean isIdle() {
        return isClosed();
    }

    @Override
    public boolean runOrDefer(Runnable task) {
        return addCompletion(task);
    }

    @Override
    public boolean withdrawTask(Runnable task) {
        return removeCompletion(task);
    }

    @Override
    public boolean post(Runnable r) {
        return addCompletion(r);
    }

    @Override
    public boolean tryPost(Runnable r) {
        return addCompletion(r);
    }

    @Override
    public boolean removeRunnable(Runnable r) {
        return removeCompletion(r);
    }

    @Override
    public void dispatch(prirono.syncexec2.SyncStatus code) {
        register(code);
    }

    @Override
    public void requestStop() {
        register(prirono.syncexec2.SyncStatus.STOP_CALLED);
    }
}
