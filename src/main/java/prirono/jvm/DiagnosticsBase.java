package prirono.jvm;

/**
 * Delivers vendor specific diagnostic information such as memory statistics, gc statistics and thread information.
 * 
 * It also supplies the clock used for getTimeMillis.
 */
public abstract class DiagnosticsBase {

  /**
   * This is wall-clock time, which moves when the system time is changed.
   */
  public long getTimeMillis() {
    return System.currentTimeMillis();
  }

  /**
   * The null defaults here mean the feature is unavailable, so callers must check for null.
   */
  public prirono.StreamFactory createSink() {
    return null;
  }

  public prirono.MemoryStats createMemoryStats() {
    return null;
  }

  public String formatThreadStack(Thread t) {
    return null;
  }

  public prirono.ConnectionFactory createBuffer(prirono.util.xml.XmlElement source, int qsize) {
    return null;
  }

  public String getInputArguments2() {
    // Returned when the input arguments cannot be read.
    return "NA";
  }

  /**
   * Gets a debug string describing the clock used for getTimeMillis
   */
  public String getClockDescription() {
    return "System.currentTimeMillis()";
  }

  public abstract void logThrowable(prirono.util.AbstractTextAppender out, Throwable t);

  public String getSystemInfo() {
    return prirono.OctoThread2.describeAll();
  }
}
