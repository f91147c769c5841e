package prirono;

/**
 * Runs when a "/read/n" request has ended: after a success the next read is resumed, a failure
 * ends the channel with the request's status.
 */
public class RequestEndHandler implements Runnable {
    final Http11ReadChannel owner;

    RequestEndHandler(Http11ReadChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final SocketProvider request = Http11ReadChannel.getRequest(owner);
        if (owner.isShutdown())
            return;
        if (request.isDone())
            Http11ReadChannel.getResumeTask(owner).run();
        else {
            Logger.logLevel((Object) ("Reading from " + Http11ReadChannel.getSocket(owner).remoteName()
                    + " failed with status " + request.getStatusName()), 10, "httpstream");
            Http11ReadChannel.complete(owner, request.getStatusCode());
        }
    }
}
