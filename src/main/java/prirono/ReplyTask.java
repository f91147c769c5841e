/*
 * If the request handler has a socket, wraps it in a new ChildSocket for the context's component
 * and attaches that to the reply handler. Otherwise it fails the request with NEVER_MIND and
 * schedules the reply's completion with a status derived from the request.
 */
package prirono;

public class ReplyTask implements Runnable {
  final ConnectTask3        owner;
  private final FreshDatagramHandler rq;
  private final NetContext  context;
  private final FreshDatagramHandler rp;

  @Override
  public void run() {
    DatagramSocketBase socket = rq.getSocket();
    if (socket != null) {
      ChildSocket.attachTo(new ChildSocket(context.component, socket, null), rp);
    } else {
      rq.fail(prirono.syncexec2.SyncStatus.NEVER_MIND);
      prirono.syncexec2.Status nm = prirono.syncexec2.StatusFactory.fromContextNamed(rq, "xcomponent socket");
      context.component.scheduleMT(rp.completeWith(nm));
    }
  }

  ReplyTask(ConnectTask3 n, FreshDatagramHandler rq, NetContext context, FreshDatagramHandler rp) {
    owner = n;
    this.rq = rq;
    this.context = context;
    this.rp = rp;
  }
}
