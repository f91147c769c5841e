/*
 * Shared Status constants for common codes, plus a lookup from a code to a shared instance. The
 * ABORTED and COMPLETED constants wrap codes as SyncStatus, and GATEWAY_TIMEOUT pairs 504 with the
 * timeout code 40105.
 */
package prirono.syncexec2;

public final class StatusCodes
{
  public final static Status NO_ERROR = StatusFactory.forCode(40001);
  public final static Status SHUTDOWN_ERROR = StatusFactory.forCode(40025);
  public final static Status CONNECT_FAILED = StatusFactory.forCode(40100);
  public final static Status TIMEOUT = StatusFactory.forCode(40105);
  public final static Status READY = StatusFactory.forCode(10000);
  public final static Status NEEDS_LATER = StatusFactory.forCode(40128);
  public final static SyncStatus ABORTED = SyncStatus.of(StatusFactory.forCode(40018));
  public final static SyncStatus COMPLETED = SyncStatus.of(NO_ERROR);
  public final static Status GATEWAY_TIMEOUT = SuggestedStatus.ofCode(504, StatusFactory.forCode(40105));

  /**
   * Only 40001 and 40004 map to shared objects; every other code gives null, which lookupReason in
   * StatusComponent replaces with describe text.
   */
  public static Status fromCode(int errorNumber)
  {
    Status result;
    switch (errorNumber)
    {
      case 40001:
        result = NO_ERROR;
        break;
      case 40004:
        result = SyncStatus.SHUTDOWN_STOP_CALLED;
        break;
      default:
        result = null;
        break;
    }
    return result;
  }
}
