/*
 * Action that removes one component from the watchdog's component collection while holding the
 * watchdog's lock, so the removal does not overlap other access under that lock.
 */
package prirono.syncexec2;

public class ComponentUnregisterTask implements Action {

  final WatchdogThread owner;
  private final SyncTSComponent component;

  @Override
  public void run() {
    synchronized (WatchdogThread.getLock(owner)) {
      WatchdogThread.getComponents(owner).remove(component);
    }
  }

  ComponentUnregisterTask(WatchdogThread owner, SyncTSComponent component) {
    this.owner = owner;
    this.component = component;
  }
}
