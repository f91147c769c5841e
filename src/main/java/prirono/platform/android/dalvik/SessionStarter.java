/*
 * Queued through the packet's runOrDefer; when it runs, it asks the session manager to shut down
 * and then calls start3, in that order.
 */
package prirono.platform.android.dalvik;

import prirono.client.SessionManager;

public class SessionStarter implements Runnable
{
  final DalvikOperation operation;
  private final SessionManager sessions;
  SessionStarter(DalvikOperation operation_, SessionManager sm_)
  { operation=operation_; this.sessions=sm_; }
  @Override
public void run()
  {
    sessions.requestShutdown();
    sessions.start3();
  }
}
