/*
 * Chooses the diagnostics implementation once, during class initialisation, from the java.version
 * and java.vendor properties, and hands the single instance to Diagnostics.
 */
package prirono.jvm;

import prirono.Logger;

/**
 * Determines the Java version and binds to the matching diagnostics implementation.
 */
public final class JdkBinder {

  private static final DiagnosticsBase binding;
  static {
    String version = System.getProperty("java.version");
    String vendor = System.getProperty("java.vendor");
    try {
      Class<?> binder;

      // Version prefixes are tested before the vendor, so an Android vendor that reports "1.6"
      // still binds to f.
      if (version.startsWith("1.5"))
        binder = Class.forName("prirono.jvm.f");
      else if (version.startsWith("1.6"))
        binder = Class.forName("prirono.jvm.f");
      else if (version.startsWith("1.7"))
        binder = Class.forName("prirono.jvm.f");
      else if (vendor.toLowerCase().contains("android"))
        binder = Class.forName("prirono.jvm.e");
      else {
        Logger.logLevel((Object) ("Binds to java version 1.5 as this version is unknown: " + version + " " + vendor), 12, "JDKBind");
        binder = Class.forName("prirono.jvm.f");
      }
      binding = (DiagnosticsBase) binder.newInstance();
    }
    catch (Exception x) {
      // Any failure, such as a missing version property or a class that cannot be instantiated,
      // aborts class initialisation and makes both this class and Diagnostics unusable.
      throw new RuntimeException(x);
    }
  }
  public static final DiagnosticsBase getBinding() {
    return binding;
  }
}
