package prirono;

/**
 * The step of the read loop: issues the next "/read/n" request unless the channel has shut down.
 */
public class ReadRetryTask implements Runnable {
    final Http11ReadChannel owner;

    ReadRetryTask(Http11ReadChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Http11ReadChannel.startRequest(owner);
    }
}
