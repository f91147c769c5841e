/*
 * Classifies status codes by numeric range and turns a code into readable text. Running codes lie
 * in 10000–39999, shutdown codes in 40000–69999, and user codes in 30000–39999 or 60000–69999.
 * describe checks built-in text first, then a lock-guarded map of custom messages, then the user
 * or registered ranges, and gives "unknown" for anything else. StatusComponent relies on these
 * ranges for isShutdown, hasRunningStatus and getStatusName.
 */
package prirono.syncexec2;

import prirono.Logger;
import prirono.Monitor;
import prirono.collect.util.HashMap;

public final class StatusMessages
{
  /**
   * Guards customMessages, so the existence check and the lookup in describe see the same map
   * state.
   */
  private final static Monitor lock = Monitor.create("StatusMisc");
  private final static HashMap customMessages = new HashMap();

  public static boolean isUserCode(int code)
  {
    // Example: 35000 and 65000 are user codes, while 40036 and 20000 are not.
    return !(code < 30000 || code >= 40000) || !(code < 60000 || code >= 70000);
  }

  public static boolean isErrorCode(int code)
  {
    // Range 40000–69999; note that 40001 ("Ok") counts as an error code here.
    return code >= 40000 && code < 70000;
  }

  public static boolean isRunningCode(int code)
  {
    // Range 10000–39999, which includes the user codes 30000–39999.
    return code >= 10000 && code < 40000;
  }

  public static boolean isStatusReason(Object reason)
  {
    return reason instanceof SyncStatus;
  }

  public static String describe(int errorCode)
  {
    String message;
    switch (errorCode)
    {
      // The four running codes checked before the default branch; the rest of the known codes
      // follow it, and a Java switch jumps to a matching case regardless of where default sits.
      case 10006:
        message = "Running:Paused";
        break;
      case 10000:
        message = "Running:Ok";
        break;
      case 10007:
        message = "Running:Stopping";
        break;
      case 10002:
        message = "Running:Lingering";
        break;
      default:
      {
        boolean containsKey;
        synchronized (lock)
        {
          // containsKey is read separately from get, so a key registered with a null message still
          // counts as registered below.
          containsKey = customMessages.containsKey(new Integer(errorCode));
          message = (String) customMessages.get(new Integer(errorCode));
        }
        // A custom message overrides the generic text.
        if (message != null)
          break;
        // Example: describe(35000) with no custom entry gives "User/registered running code
        // 35000", describe(65000) gives the shutdown variant, and describe(20000) is logged and
        // gives "unknown".
        if (isUserCode(errorCode) || containsKey)
        {
          if (isRunningCode(errorCode))
            message = "User/registered running code " + errorCode;
          else
            message = "User/registered shutdown code " + errorCode;
        }
        else
        {
          Logger.logLevel("Unknown status code: " + errorCode, 5, "StatusMisc");
          message = "unknown";
        }
        break;
      }
      // Fixed texts for the remaining codes: mostly shutdown codes in the 40000 range, plus the
      // running codes 10001 and 10003–10005 listed near the end.
      case 40002:
        message = "Busy";
        break;
      case 40003:
        message = "Not found";
        break;
      case 40029:
        message = "Generic error";
        break;
      case 40014:
        message = "File IO error";
        break;
      case 40104:
        message = "Protocol error.";
        break;
      case 40017:
        message = "DNS lookup failed";
        break;
      case 40107:
        message = "Socket fatal error";
        break;
      case 40100:
        message = "Connect failed";
        break;
      case 40102:
        message = "Socket exception";
        break;
      case 40106:
        message = "Bind error";
        break;
      case 40009:
        message = "Invalid link";
        break;
      case 40008:
        message = "Could not download";
        break;
      case 40108:
        message = "Proxy authorization failed";
        break;
      case 40121:
        message = "Proxy examination failed";
        break;
      case 40109:
        message = "Authorization failed";
        break;
      case 40022:
        message = "Insufficient downstream";
        break;
      case 40016:
        message = "Invalid file";
        break;
      case 40126:
        message = "No source signal";
        break;
      case 40124:
        message = "Too far behind in stream";
        break;
      case 40013:
        message = "Read error";
        break;
      case 40012:
        message = "Write error";
        break;
      case 40015:
        message = "Connect problem";
        break;
      case 40131:
        message = "Perhaps ok";
        break;
      case 40133:
        message = "Too much data";
        break;
      case 40125:
        message = "Not needed";
        break;
      case 40020:
        message = "IP filter denial";
        break;
      case 40044:
        message = "Signature error";
        break;
      case 40035:
        message = "Already connected";
        break;
      case 40036:
        message = "Superseded by another object";
        break;
      case 40103:
        message = "Disconnected";
        break;
      case 40021:
        message = "No data";
        break;
      case 40128:
        message = "Should retry";
        break;
      case 40030:
        message = "User answer yes";
        break;
      case 40031:
        message = "User answer no";
        break;
      case 40032:
        message = "User answer ok";
        break;
      case 40033:
        message = "User answer cancel";
        break;
      case 40025:
        message = "Internal error";
        break;
      case 40019:
        message = "Internal server error";
        break;
      case 40004:
        message = "Stop called";
        break;
      case 40006:
        message = "Version in other end too new";
        break;
      case 40007:
        message = "Version in other end too old";
        break;
      case 40028:
        message = "No compatible version";
        break;
      case 40105:
        message = "Timeout";
        break;
      case 40034:
        message = "Invalid password";
        break;
      case 40023:
        message = "Initialization failed";
        break;
      case 40110:
        message = "Initialization of ssl context failed";
        break;
      case 40024:
        message = "Connection was reset";
        break;
      case 40027:
        message = "Communication impossible";
        break;
      case 40010:
        message = "Internal streaming exception";
        break;
      case 40011:
        message = "External streaming exception";
        break;
      case 40037:
        message = "Parse error";
        break;
      case 40099:
        message = "Not Ok (see reason object)";
        break;
      case 40001:
        message = "Ok";
        break;
      case 40123:
        message = "End of stream";
        break;
      case 40018:
        message = "Aborted";
        break;
      case 40120:
        message = "Shutdown after linger";
        break;
      case 40122:
        message = "Connected for too long";
        break;
      case 10003:
        message = "Running:Not started";
        break;
      case 10004:
        message = "Running:Started";
        break;
      case 10005:
        message = "Running:Starting";
        break;
      case 40042:
        message = "Wrapper shutdown ok";
        break;
      case 40043:
        message = "Must restart";
        break;
      case 40045:
        message = "Something needed was already shutdown";
        break;
      case 10001:
        message = "Running:Not initialized";
        break;
      case 40127:
        message = "Ping failed";
        break;
      case 40130:
        message = "Sync failed";
        break;
      case 40132:
        message = "Congestion in TCP connect state";
        break;
      case 40046:
        message = "Invalid parameter";
        break;
      case 40134:
        message = "MCI3 failed";
        break;
      case 40038:
        message = "File is closed";
        break;
      case 40039:
        message = "File does not exist";
        break;
      case 40040:
        message = "Not enough data";
        break;
      case 40041:
        message = "Data integrity error";
        break;
    }
    return message;
  }
}
