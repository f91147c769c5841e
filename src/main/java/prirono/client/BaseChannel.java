/*
 * Base for channels that run as a timed operation and exchange XML nodes in both directions.
 * Incoming nodes arrive through receive, which passes them to the subclass's processNode only
 * while the operation is not shut down. A ChainedException thrown by processNode becomes a
 * shutdown carrying a problem built from that exception. Outgoing nodes go through sendNode to the
 * Receiver given to setHandler, so setHandler must be called before the first sendNode, because
 * sendNode calls the handler directly.
 */
package prirono.client;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.ChainedException;
import prirono.util.xml.XmlNode;

public abstract
class BaseChannel
extends TimedOperation
implements Channel2
{
  /*#####################################################################
   * Fields.
   *###################################################################*/

  private Receiver handler;

  /*#####################################################################
   * Constructors.
   *###################################################################*/

  public
  BaseChannel(SyncTSComponent component)
  {
    super(component);
  }

  /*#####################################################################
   * receive.
   *###################################################################*/

  @Override
  public final void
  receive(XmlNode node)
  {
    // Once shut down, incoming nodes are dropped without any reply or log, so processNode may
    // assume the operation is still running.
    if (!isShutdown())
      try{ processNode (node); }
      catch (ChainedException e)
      { reportError(e); }
  }

  /*#####################################################################
   * Setters.
   *###################################################################*/

  @Override public final void
  setHandler(Receiver q)
  {
    this.handler = q;
  }

  /*#####################################################################
   * Reporting.
   *###################################################################*/

  /**
     Shuts down with a problem made from the given exception.
   */
  protected final void
  reportError(ChainedException e)
  {
    // The problem built by fromThrowable has errno 302, the exception's text as its debug string,
    // and is logged with the exception as it is built.
    shutdownWith(ProblemFactory.fromThrowable(e));
  }

  /*#####################################################################
   * sendNode.
   *###################################################################*/

  public final void
  sendNode(XmlNode node)
  {
    // Outgoing nodes are dropped after shutdown in the same way incoming ones are.
    if (!isShutdown())
      handler.receive(node);
  }

  /*#####################################################################
   * processNode.
   *###################################################################*/

  /**
     @pre We are operational.
   */
  abstract
  protected void
  processNode(XmlNode node)
  throws ChainedException;
}
