/*
 * Slot handler that, once reactivated through requestRestart, reports its server slot to the split
 * balancer as an idle link; a route of depth 1 caps maxPriority at 1.
 */
package prirono;

public final class FlowControlTask extends SlotHandler {
  final ServerSlot route;
  final SplitBalancer owner3;
  void requestRestart() {
    setActive(true);
  }
  @Override
  protected void onActivate() {
    owner3.onLinkIdle(route);
  }
  protected FlowControlTask(ServerSlot route, SplitBalancer owner) {
    super(owner);
    this.route = route;
    this.owner3 = owner;
    if (route.server.route.getDepth() == 1)
      maxPriority = 1;
  }
  @Override
  public String toString() {
    return route.server.name;
  }
}
