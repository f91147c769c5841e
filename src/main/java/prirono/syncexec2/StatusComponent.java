/*
 * Holds a component's status code and reason object. The code starts at 10000 and moves into the
 * 40000–69999 shutdown range through setStatus. Shutdown requests funnel into the abstract
 * applyStatus as a code plus a reason: from a Status (shutdownWith), from a bare code
 * (shutdownWithCode, using lookupReason), or from another component's state (takeOverStatus,
 * adoptStatus). getStopReason and propagateStop build the status passed on to children.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.Logger;

public abstract class StatusComponent  extends StoppableBase implements ShutdownState
{
  private Object reasonObject;
  /**
   * 10000 is "Running:Ok" in StatusMessages; isRunning tests for exactly this value.
   */
  protected int statusCode = 10000;
  SyncStatus stopReason;

  @Override
  public Object getReason()
  {
    return reasonObject;
  }

  @Override
  public String getStatusName()
  {
    return reasonObject != null ? reasonObject.toString() : StatusMessages.describe(statusCode);
  }

  protected boolean takeOverStatus(ShutdownState state, String message)
  {
    boolean result;
    // A component already shut down keeps its first status and reports false.
    if (isShutdown())
    {
      result = false;
    }
    else
    {
      int superceedCode = state.getStatusCode();
      Object superceedValue = state.getReason();
      // A state with no reason object is still running. Its name becomes the value, and the code
      // is forced to 40025 ("Internal error").
      if (superceedValue == null)
      {
        superceedValue = state.getStatusName();
        Logger.logLevel("Attempt to take over status from running object (" + message + ": " + superceedValue + ") for " + this,
                        5, "ShtdnComn");
        superceedCode = 40025;
      }
      // An empty message, or the shared NO_ERROR reason, is kept unwrapped so isDone comparisons
      // still match NO_ERROR.
      if (message == null || message.length() == 0 || superceedValue == StatusCodes.NO_ERROR)
      {
        // The taken over reason is kept as it is.
      }
      else
      {
        superceedValue = new StatusReason(state, message);
      }
      result = applyStatus(superceedCode, superceedValue);
    }
    return result;
  }

  static final Object lookupReason(int code)
  {
    // A shared status for 40001 or 40004; otherwise the code's describe text, for example
    // "Timeout" for 40105.
    Object reason = StatusCodes.fromCode(code);
    if (reason == null)
    {
      reason = StatusMessages.describe(code);
    }
    return reason;
  }

  protected final SyncStatus getStopReason()
  {
    // Built once and cached; without a reason object it falls back to a shutdown-called status
    // caused by this component.
    if (stopReason == null)
    {
      if (reasonObject == null)
      {
        Logger.logLevel("Attempt to stop a child while we're still running", 5, "ShtdnComn");
        stopReason = SyncStatus.SHUTDOWN_CALLED.withCause(this);
      }
      else
      {
        stopReason = SyncStatus.causedBy(this, reasonObject);
      }
    }
    return stopReason;
  }

  /**
   * ResultHandlers always get onResult. Other endpoints get register only while their code is in
   * the running range that hasRunningStatus tests.
   */
  protected final void propagateStop(ShutdownEndpoint sec, SyncStatus stopReason)
  {
    if (sec != null)
    {
      if (sec instanceof ResultHandler)
      {
        ((ResultHandler) sec).onResult(stopReason.withMessage("nevermind (recursively) ", this));
      }
      else if (sec.hasRunningStatus())
      {
        sec.register(stopReason.withMessage("nevermind ", this));
      }
    }
  }

  protected final boolean adoptStatus(ShutdownState state)
  {
    // Passes a one-character message that StatusReason handles by recording the adopted state's
    // class.
    return takeOverStatus(state, "\ueecc");
  }

  @Override
  public void register(SyncStatus reason)
  {
    shutdownWith(reason);
  }

  protected final boolean shutdownWith(Status reason)
  {
    boolean result;
    if (reason == null)
    {
      // A null reason is turned into 40025 with the text "(null)", so shutdown still happens.
      Logger.logLevel(this + " tries to shut down with a null reason!", 5, "ShtdnComn");
      result = applyStatus(40025, "(null)");
    }
    else
    {
      result = applyStatus(reason.getCode(), reason.getDetail());
    }
    return result;
  }

  public final boolean isRunning()
  {
    return statusCode == 10000;
  }

  @Override
  public final boolean isShutdown()
  {
    // Covers 40000–69999, so a component finished with 40001 counts as both done and shut down.
    return StatusMessages.isErrorCode(statusCode);
  }

  @Override
  public final boolean isDone()
  {
    return statusCode == 40001;
  }

  protected final void setStatus(int code, Object reason)
  {
    // Only shutdown codes are accepted, and code 40001 must come exactly with the NO_ERROR reason.
    // For example, 40001 with a string reason logs a failed assertion, but the values are still
    // stored.
    Assert.logAssertion(StatusMessages.isErrorCode(code));
    Assert.logAssertion(reason != null);
    if ((code == 40001) != (reason == StatusCodes.NO_ERROR))
    {
      Assert.logFailedAssertion(false, "Code = " + code + "; reason=" + reason + " ["
                                       + reason.getClass().getCanonicalName() + "] for " + this);
    }
    this.reasonObject = reason;
    this.statusCode = code;
  }

  protected abstract boolean applyStatus(int code, Object reason);

  @Override
  public final int getStatusCode()
  {
    return statusCode;

  }

  @Override
  public final boolean hasRunningStatus()
  {
    return StatusMessages.isRunningCode(statusCode);
  }

  public final boolean hasReasonObject()
  {
    return StatusMessages.isStatusReason(getReason());
  }

  protected boolean shutdownWithCode(int code)
  {
    return applyStatus(code, lookupReason(code));
  }
}
