/*
 * Implements requestShutdown as a register call with the shutdown-called status.
 */
package prirono.syncexec2;

public abstract class StoppableBase extends CheckStatusBase implements ShutdownRegistry
{
  @Override
  public final void requestShutdown()
  {
    register(SyncStatus.SHUTDOWN_CALLED);
  }
}
