package prirono;

import prirono.syncexec2.RunnableComponent;

/**
 * Runs when a stage of the SSL start is done: a stage that succeeded goes on with the next step,
 * any other ends the connection with the stage's code.
 */
final class CallbackTask implements Runnable {
    final SslStartConnection connection;
    private final RunnableComponent stage;
    private final Runnable next;

    CallbackTask(final SslStartConnection connection, final RunnableComponent stage, final Runnable next) {
        this.connection = connection;
        this.stage = stage;
        this.next = next;
    }

    @Override
    public void run() {
        if (stage.isDone()) next.run();
        else connection.fail(stage.getStatusCode());
    }
}
