/*
 * Management-bean diagnostics, bound for Java 1.5 to 1.7 and for unknown runtimes. Class
 * initialisation loads the memory bean and the collector beans into static fields that
 * JdkMemoryStats reads directly. createMemoryStats returns null when the memory bean is unusable,
 * which makes describeJvm fall back. Thread dumps and input arguments also come from management
 * beans, and the clock works from nanoTime in the same way as e.
 */
package prirono.jvm;

/**
 * Utilise the JMX interface.
 */
public class f extends prirono.jvm.DefaultDiagnostics {
    
    static final java.lang.management.MemoryMXBean memoryBean;
    static java.lang.management.GarbageCollectorMXBean[] gcBeans;

    static {
        java.lang.management.MemoryMXBean mb = (java.lang.management.MemoryMXBean) java.lang.management.ManagementFactory.getMemoryMXBean();
        if (mb == null)
            prirono.Logger.logLevel((Object) "Could not load memorymxbean", 5, "JDK15");
        else
            try {
                // Probing non-heap usage once here disables the bean up front if it throws
                // UnsupportedOperationException, instead of letting the first JdkMemoryStats
                // reading throw.
                mb.getNonHeapMemoryUsage();
            } catch (UnsupportedOperationException ux) {
                prirono.Logger.logLevel((Object) "memorymxbean threw UnsupportedOperationException. It is disabled.", 5, "JDK15");
                mb = null;
            }
        memoryBean = mb;

        java.util.List<java.lang.management.GarbageCollectorMXBean> l = null;
        // Collector beans are fetched only alongside a usable memory bean; otherwise gcBeans is an
        // empty array, never null.
        if (memoryBean != null)
            l = java.lang.management.ManagementFactory.getGarbageCollectorMXBeans();
        if (l == null)
            gcBeans = new java.lang.management.GarbageCollectorMXBean[0];
        else {
            gcBeans = new java.lang.management.GarbageCollectorMXBean[l.size()];
            l.toArray(gcBeans);
        }
    }

    @Override
    public final String formatThreadStack(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();

        StringBuffer out = new StringBuffer();
        out.append("Stacktrace for thread: ").append(thread.getName()).append('(').append(thread.getId()).append(") in state ").append(thread.getState()).append(
                " with (Java) priority ").append(thread.getPriority()).append('\n');
        out.append(formatStackTrace(stack));
        return out.toString();
    }

    public static String formatThreadInfo(java.lang.management.ThreadInfo ti) {
        final StringBuffer out = new StringBuffer();
        out.append("Thread: ").append(ti.getThreadName()).append('(').append(ti.getThreadId()).append(")\n");
        // For a thread that waits on no lock, the lock name and owner name are null and print as
        // "null", and the owner id is -1.
        out.append(" Waiting for: ").append(ti.getLockName()).append(" owned by ").append(ti.getLockOwnerName()).append('(').append(ti.getLockOwnerId()).append(
                ")\n");
        out.append(" State: ").append(ti.getThreadState()).append('\n');
        out.append(" Stacktrace:\n").append(formatStackTrace(ti.getStackTrace())).append('\n');
        return out.toString();
    }

    @Override
    public final String getInputArguments2() {
        java.lang.management.RuntimeMXBean rt = (java.lang.management.RuntimeMXBean) java.lang.management.ManagementFactory.getRuntimeMXBean();
        return String.valueOf(rt.getInputArguments());
    }
    private long startNanos;
    private long lastElapsedNanos;

    @Override
    public final long getTimeMillis() {
      // Elapsed nanoseconds are kept for getClockDescription, and integer division truncates, so
      // 1999999 ns reads as 1 ms.
      lastElapsedNanos = System.nanoTime() - startNanos;
      return lastElapsedNanos / 1000000L;
    }

    private static String formatThreadInfos(java.lang.management.ThreadInfo[] infos) {
        final StringBuffer out = new StringBuffer();
        // Entries are null for threads that ended between listing the ids and reading their info,
        // and those entries are skipped.
        for (int ix = 0; ix < infos.length; ix++)
            if (infos[ix] != null)
                out.append(formatThreadInfo(infos[ix]));
        return out.toString();
    }

    @Override
    public final String getSystemInfo() {
        java.lang.management.ThreadMXBean b = (java.lang.management.ThreadMXBean) java.lang.management.ManagementFactory.getThreadMXBean();
        // A depth of Integer.MAX_VALUE asks for each thread's full stack.
        return formatThreadInfos(b.getThreadInfo(b.getAllThreadIds(), Integer.MAX_VALUE));
    }

    public f() {
      long ns = System.nanoTime();
      // Follows the same base rule as e: raw readings below 1024^6 nanoseconds are taken as
      // elapsed time, and larger ones are measured from construction.
      startNanos = ns < (1024L * 1024 * 1024 * 1024 * 1024 * 1024) ? 0 : ns;
    }

    public static String formatStackTrace(StackTraceElement[] stack) {
        // The capacity is only a starting estimate of 64 characters per frame, and each frame is
        // written as " at ", the frame text and a newline.
        StringBuffer out = new StringBuffer(stack.length * 64);

        for (int ix = 0; ix < stack.length; ix++)
            out.append(" at ").append(stack[ix]).append('\n');
        return out.toString();
    }

    @Override
    public final String getClockDescription() {
      return "System.nanoTime(last=" + lastElapsedNanos+",now=" + (System.nanoTime() - startNanos) + ")";
    }

    @Override
    public final prirono.MemoryStats createMemoryStats() {
        return memoryBean == null ? null : new prirono.jvm.JdkMemoryStats();
    }
}
