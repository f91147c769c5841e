/*
 * Static entry point for JVM diagnostics that forwards every call to a single DiagnosticsBase,
 * which JdkBinder picks once when this class initialises, so loading this class fails if no
 * binding can be built. describeJvm is the only method with logic of its own. It joins the
 * platform's first memory statistic and the binding's statistics into one bracketed line, and it
 * falls back to the binding object when the binding has no statistics.
 */
package prirono.jvm;

public final class Diagnostics {

    private static final DiagnosticsBase binding = JdkBinder.getBinding();

    public static void logThrowable(prirono.util.AbstractTextAppender out, Throwable t) {
        binding.logThrowable(out, t);
    }

    /**
     * Formats a description of the vm.
     */
    public static String describeJvm() {
        prirono.util.CharArray out = new prirono.util.CharArray();
        out.appendChar2('[');
        prirono.MemoryStats platformStats = prirono.platform.Platform.get().memoryStats();
        // Only the first platform entry is shown, written as prefix.name=value plus a separator,
        // giving for example "[p.n=v | " before the JVM part.
        if(platformStats!=null&&platformStats.count()>0){
          out.appendString2(platformStats.prefix()).appendChar('.');
          out.appendString2(platformStats.name(0)).appendChar('=');
          out.appendString2(prirono.QuantityFormat.format(platformStats.value(0), (int)platformStats.flags(0)));
          out.appendString2(" | ");
        }
        prirono.MemoryStats jvmStats = binding.createMemoryStats();
        if (jvmStats == null)
            out.appendObject(binding);
        else {
            out.appendString2(jvmStats.prefix());
            int nbr = jvmStats.count();
            // The first shown entry is preceded by ": " and later ones by ", ", so two entries
            // give "jdk: heap.used=..., heap.max=...". Entries skipped for a null name or a
            // Long.MIN_VALUE value do not use up the colon.
            String pf = ": ";
            for (int ix = 0; ix < nbr; ix++) {
              String name = jvmStats.name(ix);
              if (name == null) continue;
              long flags = jvmStats.flags(ix);
              // entries carrying this flag are left out of the description
              if((flags&0x40000L)!=0) continue;
              long value = jvmStats.value(ix);
              if(value==Long.MIN_VALUE)continue;
              out.appendString2(pf).appendString2(name).appendChar('=');
              out.appendString2(prirono.QuantityFormat.format(value, (int)flags));
              pf = ", ";
            }
        }
        out.appendString2("]");
        return out.toString();
    }

    public static String getVendorAndVersion() {
        // A missing vendor or version property shows as "null" instead of failing.
        return new StringBuilder(String.valueOf(System.getProperty("java.vendor"))).append(" ").append(System.getProperty("java.version")).toString();
    }

    public static String getInputArguments() {
        return binding.getInputArguments2();
    }
    

    public static String getClockDescription() {
      return binding.getClockDescription();
    }
    
   public static String formatThreadStack(Thread t){
     return  binding.formatThreadStack(t);
    
    }

    public static prirono.ConnectionFactory createBuffer(prirono.util.xml.XmlElement c, int qsize) {
        return binding.createBuffer(c, qsize);
    }

    public static prirono.StreamFactory createSink() {
        return binding.createSink();
    }

    public static long getTimeMillis() {
        return binding.getTimeMillis();
    }

    public static String getSystemInfo() {
       return binding.getSystemInfo();
    }

    public static String passThrough(String str) {
        return str;
    }
}
