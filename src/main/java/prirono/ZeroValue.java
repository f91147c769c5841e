package prirono;

/**
 * A disconnect event as logged: when it happened and what was disconnected.
 */
public final class ZeroValue {
   private final long timestamp;
   public final String label;
   public final String name;
   public final String tag;

   public ZeroValue(long timestamp, String label, String name, String tag) {
      this.timestamp = timestamp;
      this.label = label;
      this.name = name;
      this.tag = tag;
   }

   public long getTimestamp() {
      return timestamp;
   }
}
