package prirono;

/** Takes the controller's pending timeout off the connection's component. */
final class PipeTimeoutTask implements Runnable {
    final RetryController controller;

    PipeTimeoutTask(final RetryController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        RetryController.getConnection(controller).getComponent().unschedule(RetryController.getOnFail(controller));
    }
}
