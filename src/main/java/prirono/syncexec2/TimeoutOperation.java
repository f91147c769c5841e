/*
 * Sends messages taken from a task source one at a time to listeners, each under a timeout.
 * processNext peeks at the next value, arms the timeout task, takes the message, queues it, adds
 * it as a child and posts it a ResultHandlerTask. When the source is empty and no message is
 * pending, this object shuts down with timeoutCode. onResult adopts the received status and passes
 * it on to the current message.
 */
package prirono.syncexec2;

import prirono.collect.util.PooledLinkedList;

public final class TimeoutOperation
        extends RunnableComponent
        implements ResultHandler {
    private Listener currentMessage;
    private Object currentValue;

    private final TaskSource messageSource;
    private final PooledLinkedList pendingQueue = new PooledLinkedList();
    private final int timeoutMillis;
    /**
     * 40029 is "Generic error"; setTimeoutCode can change it before the source runs dry.
     */
    private int timeoutCode = 40029;
    private final Runnable timeoutTask = new DeferredStartTask(this);

    @Override
    protected void onPrepare() {
        // Cancels any armed timeout before the base preparation runs, so no timeout fires during
        // or after it.
        component.unschedule(timeoutTask);
        super.onPrepare();
    }

    @Override
    protected void onInit() {
        processNext();
    }

    @Override
    public void onResult(SyncStatus t) {
        register(t);
        // propagateStop ignores a null current message, so a result that arrives before any
        // message is set still shuts this object down.
        propagateStop(currentMessage, t);
    }

    private void processNext() {
        if (!isShutdown()) {
            // The peek detects an empty source without taking anything from it.
            Object nextValue = messageSource.peek();
            if (nextValue == null) {
                // The shutdown happens only when nothing is pending either; otherwise an empty
                // source just waits.
                if (pendingQueue.isEmpty()) {
                    shutdownWithCode(timeoutCode);
                }
            } else {
                // The timeout is armed for every message sent, with a delay of timeoutMillis.
                component.scheduleAfterDelay((long) timeoutMillis, timeoutTask);

                Listener msg = messageSource.next();
                pendingQueue.addLast(msg);
                addChildLater(msg);
                msg.post(new ResultHandlerTask(this, msg, nextValue));
            }
        }
    }

    public Listener getCurrentMessage() {
        return currentMessage;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public TimeoutOperation(SyncTSComponent component, TaskSource messageSource, int timeoutMillis) {
        super(component);
        this.messageSource = messageSource;
        this.timeoutMillis = timeoutMillis;
    }

    public TimeoutOperation(SyncTSComponent component, TaskSource queuedTaskSource) {
        // Uses a default timeout of 3000.
        this(component, queuedTaskSource, 3000);
    }

    static boolean removeChildOf(TimeoutOperation operation, Operation child) {
        return operation.registerTask(child);
    }

    static void setTimeoutCode(TimeoutOperation operation, int code) {
        operation.timeoutCode = code;
    }

    static PooledLinkedList pendingQueueOf(TimeoutOperation operation) {
        return operation.pendingQueue;
    }

    static void setCurrentValue(TimeoutOperation operation, Object value) {
        operation.currentValue = value;
    }

    static void processNextOf(TimeoutOperation operation) {
        operation.processNext();
    }

    static void setCurrentMessage(TimeoutOperation operation, Listener message) {
        operation.currentMessage = message;
    }

    static boolean shutdownWithCodeOf(TimeoutOperation operation, int code) {
        return operation.shutdownWithCode(code);
    }

}
