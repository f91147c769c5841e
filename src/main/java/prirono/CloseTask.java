package prirono;

/** Runs when the connection completes: the limiter's slot goes to the next connect. */
final class CloseTask implements Runnable {
    final RetryController controller;

    CloseTask(final RetryController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.stop();
        RetryController.getOwner(controller).release(controller);
    }
}
