/*
 * Completion installed by ProtocolSession that removes the session's id from its manager once the
 * session's operation completes. After that, later nodes with this id are dropped by
 * SessionManager.receive unless they open a new session.
 */
package prirono.client;

public
class UnregisterTask
extends Object
implements Runnable
{
  final ProtocolSession session;
  private final SessionManager manager;
  private final String sessionId;

  /*#####################################################################
   * Constructor.
   *###################################################################*/

  UnregisterTask(ProtocolSession session, SessionManager manager, String sessionId)
  {
    this.session = session;
    this.manager = manager;
    this.sessionId = sessionId;
  }

  /*#####################################################################
   * run().
   *###################################################################*/

  @Override
  public void
  run()
  {
    // Unregisters by id alone, using the id and manager captured at construction.
    manager.unregister(sessionId);
  }
}
