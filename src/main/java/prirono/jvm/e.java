/*
 * Diagnostics chosen for Android vendors: thread stacks are formatted from Thread data, the clock
 * counts milliseconds from a nanoTime base, and input arguments and system info are reported as
 * null.
 */
package prirono.jvm;

/**
 * Diagnostics based on System.nanoTime, without the management beans.
 */
public final class e extends prirono.jvm.DefaultDiagnostics {

  public static String formatStackTrace(StackTraceElement[] stack) {
    StringBuffer out = new StringBuffer(stack.length * 64);

    for (int ix = 0; ix < stack.length; ix++)
      out.append(" at ").append(stack[ix]).append('\n');
    return out.toString();
  }

  @Override
  public String formatThreadStack(Thread thread) {
    StackTraceElement[] stack = thread.getStackTrace();

    StringBuffer out = new StringBuffer();
    out.append("Stacktrace for thread: ").append(thread.getName()).append('(').append(thread.getId()).append(") in state ").append(thread.getState()).append(
        " with (Java) priority ").append(thread.getPriority()).append('\n');
    out.append(formatStackTrace(stack));
    return out.toString();
  }

  private long startNanos;
  private long lastNanos;

  public e() {
    long ns = System.nanoTime();
    // A raw reading below 1024^6 nanoseconds is used directly as elapsed time, while a larger one
    // becomes the zero point, so later readings count from construction.
    startNanos = ns < (1024L * 1024 * 1024 * 1024 * 1024 * 1024) ? 0 : ns;
  }

  @Override
  public String getInputArguments2() {
    return null;
  }

  @Override
  public long getTimeMillis() {
    // The last elapsed value is kept so that getClockDescription can show it next to a fresh
    // reading.
    lastNanos = System.nanoTime() - startNanos;
    return lastNanos / 1000000L;
  }

  @Override
  public String getClockDescription() {
    return "System.nanoTime(last=" + lastNanos + ",now=" + (System.nanoTime() - startNanos) + ")";
  }

  @Override
  public String getSystemInfo() {
    return null;
  }
    
}
