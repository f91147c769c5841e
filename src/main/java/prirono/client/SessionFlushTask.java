/*
 * Runnable queued by SessionManager.start3 that calls tick on every session handler registered at
 * that moment. ProtocolSession uses tick to close an open session, and Session ignores it.
 */
package prirono.client;

class SessionFlushTask
extends Object
implements Runnable
{
  /*#####################################################################
   * run.
   *###################################################################*/

  final SessionManager manager;

  @Override
  public void
  run()
  {
    Object hs[] = SessionManager.getSessions(manager).values();
    for (int i = 0; i < hs.length; i++)
      ((SessionHandler) hs[i]).tick();
  }

  /*#####################################################################
   * Constructor.
   *###################################################################*/

  SessionFlushTask(SessionManager manager)
  {
    this.manager = manager;
  }
}
