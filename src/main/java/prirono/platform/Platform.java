package prirono.platform;

import prirono.Logger;
import prirono.jvm.Diagnostics;
import prirono.util.ByteOrderUtil;

/**
 * Static access point to the single PlatformApi used by the process.
 */
public final class Platform
{
  /**
   * Set once during class loading and never reassigned, so get() never returns null.
   */
  static private PlatformApi instance;
  static
  {
    instance = new JavaPlatform();
  }
  
  public static String getLogKey()
  {
    String logKey = "@#$ Log obfuscation key "+"android-sdk-130417A@v313.strings"+" $#@";
    return logKey;
  }
  
  public static PlatformApi get()
  {
    return instance;
  }
  
  /**
   * Writes three entries at level 15 under the "pinit" tag, in this order: platform and JVM
   * details, the build line, then the getLogKey string.
   */
  public static void logStartup()
  {
    Logger.logLevel((Object) (
      "Platform:"+instance.getName()+
        ". Version:"+instance.getVersion()+
        ". Processid:"+instance.getProcessId()+
        ". Jvm:"+Diagnostics.getVendorAndVersion()+  
        ". Javargs:"+Diagnostics.getInputArguments()), 15, "pinit");
    Logger.logLevel((Object) ("This is android-sdk (dalvik) 130417A@v313 (HEAD) built "
      + ByteOrderUtil.formatDate(1366214111382L) + " from HEAD"), 15, "pinit");
    Logger.logLevel((Object) getLogKey(), 15, "pinit");
  }

  public static boolean hasSockets()
  {
    return instance.hasSockets();
  }

  /**
   * Called after the first entry of a rotated log file: the file gets the startup entries too, so
   * it carries its own log key.
   */
  public static void onLogRotated()
  {
    logStartup();
  }
}
