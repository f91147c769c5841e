package prirono;

/**
 * Issues the next "/read/n" request once the data of the current one has been read: while the
 * reader still holds data, the step waits for the reader to end.
 */
public class ReadResumeTask implements Runnable {
    final Http11ReadChannel owner;

    ReadResumeTask(Http11ReadChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final HttpStreamReader2 reader = Http11ReadChannel.getReader(owner);
        if (reader != null && !reader.isShutdown())
            reader.post(Http11ReadChannel.getRetryTask(owner));
        else
            Http11ReadChannel.getRetryTask(owner).run();
    }
}
