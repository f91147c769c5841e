/*
 * Static builders for the standard problems. Each builder creates a Problem2 with a fixed errno
 * and adds items, debug text and message keys in a set order; some also log the problem as it is
 * built. Because addItem prepends, the first item named in a chain ends up last in the list. NONE
 * is one shared instance that attachTo never writes out, so callers use it to mean a close without
 * a problem.
 */
package prirono.client;

import prirono.Listener;
import prirono.SessionMarker;
import prirono.syncexec2.StatusFactory;
import prirono.util.CharArray;

/**
   Creates the standard problems.
 */
public final
class ProblemFactory
extends Object
implements SessionMarker, Listener
{
  /**
   * Shared by every caller. Adding items or messages to it would change what all of them see.
   */
  public static final Problem2
  NONE = new Problem2 (307);

  /*#####################################################################
   * Environment.
   *###################################################################*/

  public static Problem2
  ioError(String message)
  {
    // Resulting items are ioerr, connect, and the caller's message becomes the debug text.
    return
      new Problem2
      ( 2400)
      . addItem("connect")
      . addItem("ioerr")
      . setDebug(message)
      . addMessage("UserShouldMakePrironoReady")
      . addMessage("StreamNotAvailable");
  }

  public static Problem2
  localInternalError(String message)
  {
    // Logs before the message key is added, so the log line shows no messages. The Text variant
    // below uses errno 301 and logs after adding the key.
    return
      new Problem2
      ( 2409)
      . addItem("localerr")
      . addItem("interr")
      . setDebug(message)
      . logLevel(5)
      . addMessage("StreamNotAvailable");
  }

  public static Problem2
  localInternalErrorText(String message)
  {
    return
      new Problem2
      ( 301)
      . addItem("localerr")
      . addItem("interr")
      . setDebug(message)
      . addMessage("StreamNotAvailable")
      . logLevel(5);
  }

  /**
     Items are 'userstop' and 'normal'.
   */
  public static Problem2
  userStop()
  {
    // Neither message keys nor logging: a user stop carries only its two items.
    return
      new Problem2
      ( 2408)
      . addItem ("userstop")
      . addItem ("normal");
  }

  /**
     Items are 'service' and 'shutdown'.
   */
  public static Problem2
  serviceShutdown()
  {
    return
      new Problem2
      ( 2501)
      . addItem("service")
      . addItem("shutdown")
      . addMessage("ServiceShutdown")
      . addMessage("StreamNotAvailable")
      . logDefault();
  }

  public static Problem2
  unsupportedArchitecture(String arch)
  {
    // Same errno and items as serviceShutdown, but the architecture is folded into the first
    // message key; for example, "x86" gives "UnsupportedArchitecture:x86".
    return
      new Problem2 (2501)
      . addItem ("service")
      . addItem ("shutdown")
      . addMessage ("UnsupportedArchitecture:" + arch)
      . addMessage ("StreamNotAvailable")
      . logDefault();
  }

  public static Problem2
  connectParseError(String debugMessage)
  {
    return
      new Problem2
      ( 2410)
      . addItem ("connect")
      . addItem ("parseerr")
      . setDebug (debugMessage)
      . addMessage ("ConfigurationErrorSiteOwner")
      . addMessage ("StreamNotAvailable");
  }

  /*#####################################################################
   * Protocol.
   *###################################################################*/

  public static Problem2
  localProtoError(String debugMessage)
  {
    // Logged at level 138 once the debug text and message are in place, so the log line includes
    // both.
    return
      new Problem2
      ( 302)
      . addItem ("localerr")
      . addItem ("protoerr")
      . setDebug (debugMessage)
      . addMessage ("StreamNotAvailable")
      . logLevel(138);
  }

  /**
     Items are 'service' and 'conn'.
   */
  public static Problem2
  serviceConnError()
  {
    return
      new Problem2
      ( 2502)
      . addItem("service")
      . addItem("conn")
      . addMessage("ErrorStartingService")
      . addMessage("StreamNotAvailable")
      . logDefault();
  }

  /**
     Items are 'localerr', 'protoerr' and 'retry'.
   */
  public static Problem2
  retryable()
  {
    // Used by parseOrNull when a close has no problem child and allowNoProblem is true. The items
    // end up as retry, protoerr, localerr.
    return
      new Problem2
      ( 305)
      . addItem("localerr")
      . addItem("protoerr")
      . addItem("retry")
      . addMessage("StreamNotAvailable")
      . logLevel(138);
  }

  /*#####################################################################
   * Misc.
   *###################################################################*/

  public static Problem2
  withCode(int code, String cause)
  {
    // Has no items and takes its errno from the caller. A code of 0 would be left out of the XML
    // and of toString.
    return
      new Problem2(code)
      . setDebug(cause)
      . addMessage("ConfigurationErrorSiteOwner")
      . addMessage("StreamNotAvailable");
  }

  public static Problem2
  fromThrowable(Throwable t)
  {
    // setCause stores the throwable's text as the debug string, and logAt passes the throwable
    // itself to the logger.
    return
      new Problem2 (302)
      . addItem ("localerr")
      . addItem ("protoerr")
      . setCause (t)
      . addMessage ("StreamNotAvailable")
      . logAt (t, 138);
  }

  public static Problem2
  protocolError(String message)
  {
    return
      new Problem2
      ( 2406)
      . addItem("protoerr")
      . setDebug(message)
      . addMessage("StreamNotAvailable");
  }

  public static Problem2
  protocolErrorText(String message)
  {
    return
      new Problem2
      ( 2407)
      . addItem("protoerr")
      . setDebug(message)
      . addMessage("StreamNotAvailable");
  }

  public static Problem2
  topLevelTaskError(Object cause, Object context)
  {
    // The cause chain is joined with newlines, plus a line naming the context when one is given.
    // This text goes only to the log, not into the problem.
    CharArray s = new CharArray();
    StatusFactory.writeChain(s , cause , "\n");
    if (context != null)
      s.appendText("\ntop-level task is ")
        . appendObject(context);
    return
      new Problem2
      ( 306)
      . addItem("localerr")
      . addItem("interr")
      . addMessage("StreamNotAvailable")
      . logAt(s, 5);
  }

  public static Problem2
  versionMismatch()
  {
    return
      new Problem2
      ( 2401)
      . addItem ("version")
      . addMessage("StreamNotAvailable");
  }

  public static Problem2
  playByOsa(String storeDirs[])
  {
    // A single item whose arguments are the store directories. A null array gives an item without
    // arguments.
    return
      new Problem2(2402)
      . addItemArgs("playbyosa", storeDirs);
  }

  /**
     No channel could be opened for the requested type.
   */
  public static Problem2
  unknownType(String type)
  {
    // Called by SessionManager when a peer's open cannot be served. The type is null when the open
    // had no type attribute, and the item's one argument is then null.
    return
      new Problem2
      ( 601)
      . addItemArg("unknowntype", type)
      . logDefault();
  }

  public static Problem2
  serviceBindError()
  {
    // Same shape as serviceConnError, with errno 2500 and the bind item.
    return
      new Problem2(2500)
      . addItem("service")
      . addItem("bind")
      . addMessage("ErrorStartingService")
      . addMessage("StreamNotAvailable")
      . logDefault();
  }
}
