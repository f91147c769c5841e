/*
 * On each event, wraps the source handler in a new Streamified under the parent and hands it, with
 * the stored buffer, to the target; counts as ready while the target is null or idle.
 */
package prirono;

import prirono.util.OctoBuffer;

public class ForwardingListener implements Readiness {
  final Streamified parent;
  private final ResultHandler target;
  private final OctoBuffer data;
  ForwardingListener(final Streamified parent, final ResultHandler target, final OctoBuffer data) {
    this.parent = parent;
    this.target = target;
    this.data = data;
  }
  @Override
  public void onEvent(final ConnectionHandler source) {
    final Streamified sink = new Streamified(source, parent, null);
    target.handle(data, sink);
  }
  @Override
  public boolean isReady2() {
    return IdleAwareComponent.isNullOrIdle(target);
  }
}
