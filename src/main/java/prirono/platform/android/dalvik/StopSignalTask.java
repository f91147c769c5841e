/*
 * Scheduled on the component thread, it fires the client's registry and then schedules a
 * SyncStatus carrying the stop reason to run after 10000 ms.
 */
package prirono.platform.android.dalvik;

import prirono.syncexec2.SyncStatus;

public class StopSignalTask implements Runnable
{
  final DalvikPrironoClient client;
  private final String reason;

  @Override
public void run()
  {
    client.getRegistry().fire();
    client.scheduleTimeout(10000, client.createStatusRunnable(new SyncStatus(reason)));
  }
  
  StopSignalTask(DalvikPrironoClient dalvikPrironoClient, String reason_)
  { client=dalvikPrironoClient; reason=reason_; }
}
