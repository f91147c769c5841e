/*
 * Runs once the response headers of the owner's stream request are in, and branches on their
 * status code. The success path is left to the Runnable given at construction, while the 204 path
 * works directly on the owner's request and socket.
 */
package prirono;

/**
 * Handles the response to a stream request: 200 runs the success action,
 * 204 restarts the timeout and starts sending, anything else is a protocol
 * error.
 */
public class HttpResponseTask implements Runnable {
    final Http11ReadChannel owner;
    private final Runnable onSuccess;

    @Override
    public void run() {
          HttpResponseHeader task = Http11ReadChannel.getRequest(owner).getHeaders();

            if (task.getStatusCode() == 200) {
                this.onSuccess.run();
            }
            else if (task.getStatusCode() == 204) {
                // The restart is scheduled before the body is accepted and the sender loop starts,
                // so the new timeout already covers the sending that follows.
                Http11ReadChannel.getRequest(owner).scheduleRestart(30000);

                Http11ReadChannel.getRequest(owner).acceptBody();

                HttpStreamSocket.startSenderLoop(Http11ReadChannel.getSocket(owner));
            }
            else {
              Logger.logLevel((Object) ("Protocol error: Client received response\n"
                  + task + "\nfrom "
                          + Http11ReadChannel.getRequest(owner).sink), 10, "httpstream");
                  // At most the first 256 characters of the body are logged; a 1000-character body
                  // logs characters 0 to 255.
                  Logger.logLevel((Object) ("Protocol error: received unexpected response entity:\n"
                          + (task != null ? task.getBodyText().substring(0, Math.min(256, task.getBodyText().length()))
                                  : "") + "\nfrom "
                          + Http11ReadChannel.getSocket(owner).remoteName()), 10, "httpstream");
                  // The owner is completed with code 40104 after both log lines are written,
                  // ending the exchange for any status other than 200 or 204.
                  Http11ReadChannel.complete(owner, 40104);
            }

    }
HttpResponseTask(Http11ReadChannel object,Runnable onSuccess){
this.owner = object;
this.onSuccess = onSuccess;
}
}
