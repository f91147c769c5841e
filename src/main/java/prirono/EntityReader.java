/*
 * Runs for an Http11ReadChannel when entity reading ends. It restarts the owner's request unless
 * that request is shut down. It then starts a request if the pending reader is done; otherwise it
 * logs the reader's status and passes the reader, as a ShutdownState, to the channel's event
 * handler.
 */
package prirono;

public class EntityReader implements Runnable {
  final Http11ReadChannel owner;

  @Override
  public void run() {
    if (!Http11ReadChannel.getRequest(this.owner).isShutdown()) {
      Http11ReadChannel.getRequest(this.owner).scheduleRestart(30000);
      Http11ReadChannel.getRequest(this.owner).start();
    }
    if (Http11ReadChannel.getPendingReader(this.owner).isDone()) {
      Http11ReadChannel.startRequest(this.owner);
    } else {
      Logger.logLevel((Object) ("Reading entity failed with status " + Http11ReadChannel.getPendingReader(
							    this.owner).getStatusName()), 10, "httpstream");
      Http11ReadChannel.handleEvent(this.owner,
          (prirono.syncexec2.ShutdownState) Http11ReadChannel.getPendingReader(this.owner));
    }
  }

  EntityReader(Http11ReadChannel n) {
    owner = n;
  }
}
