/*
 * Exposes memory and collector figures as a flat indexed list for describeJvm. Indices 0 to 2 are
 * heap used, max and committed, and 3 to 5 are the same for non-heap memory. From index 6 each
 * collector takes a pair, count then time, followed by a pair that sums all collectors. All
 * readings come from the static beans that f gathers, and f creates instances only when its memory
 * bean is usable.
 */
package prirono.jvm;

/**
 * Memory and garbage collector statistics read through the JDK management beans.
 */
public final class JdkMemoryStats implements prirono.MemoryStats {
  // Format flags handed to QuantityFormat.format together with the value.
  @Override
  public long flags(int stat) {
    switch (stat) {
    case 0: // heap-used
      return 0x100000060L;
    case 1: // heap-max
    case 2: // heap-committed
      return 0x60L;
    case 3: // perm used
      return 0x100000060L;
    case 4: // perm max
    case 5: // perm committed
      return 0x60L;
    default:
      switch ((stat - 6) % 2) {
      case 0:
        return 16L;
      case 1:
        return 48L;
      default:
        return 0;
      }
    }
  }

  @Override
  public String name(int stat) {
    switch (stat) {
    case 0:
      return "heap.used";
    case 1:
      return "heap.max";
    case 2:
      return "heap.committed";
    case 3:
      return "perm.used";
    case 4:
      return "perm.max";
    case 5:
      return "perm.committed";
    default:
      String name;
      switch ((stat - 6) % 2) {
      case 0:
        name = "count";
        break;
      case 1:
        name = "time";
        break;
      default:
        name = "" + stat;
      }
      // With two collectors, index 8 gives nr 1 and the second bean's name, while index 10 gives
      // nr 2 and a gc-total name.
      int nr = (stat - 6) / 2;
      return nr < f.gcBeans.length ? ("gc." + f.gcBeans[nr].getName() + "." + name)
          : ("gc-total." + name);
    }
  }

  private static long totalCollectionTime() {
    long ret = 0;
    for (java.lang.management.GarbageCollectorMXBean b : f.gcBeans) {
      long m = b.getCollectionTime();
      // Negative readings, which a bean returns when the value is undefined, are left out of the
      // sum.
      if (m >= 0)
        ret += m;
    }
    return ret;
  }

  @Override
  public long value(int stat) {
    // Long.MIN_VALUE marks a missing reading, and describeJvm skips entries that carry it.
    long ret = Long.MIN_VALUE;
    java.lang.management.MemoryUsage mu = null;
    switch (stat) {
    case 0:
    case 1:
    case 2:
      mu = f.memoryBean.getHeapMemoryUsage();
      break;
    case 3:
    case 4:
    case 5:
      // Non-heap usage supplies the entries named perm.
      mu = f.memoryBean.getNonHeapMemoryUsage();
      break;
    default:
      final int nr = (stat - 6) / 2;
      switch ((stat - 6) % 2) {
      case 0:
        return nr < f.gcBeans.length ? f.gcBeans[nr].getCollectionCount()
            : totalCollectionCount();
      case 1:
        return nr < f.gcBeans.length ? f.gcBeans[nr].getCollectionTime() : totalCollectionTime();
      default:
        return ret;
      }
    }
    if (mu != null)
      switch (stat) {
      case 0:
      case 3:
        ret = mu.getUsed();
        break;
      case 1:
      case 4:
        ret = mu.getMax();
        break;
      case 2:
      case 5:
        ret = mu.getCommitted();
        break;
      default:
        throw new RuntimeException("" + stat);
      }
    return ret;
  }

  @Override
  public int count() {
    // With no collectors only the six memory entries exist, and one collector adds its own count
    // and time for 8 entries. With n collectors, where n is two or more, n pairs plus the total
    // pair are added, so three collectors give 14.
    switch (f.gcBeans.length) {
    case 0:
      return 6;
    case 1:
      return 8;
    default:
      return (1 + f.gcBeans.length) * 2 + 6;
    }
  }

  private static long totalCollectionCount() {
    long ret = 0;
    for (java.lang.management.GarbageCollectorMXBean b : f.gcBeans) {
      long m = b.getCollectionCount();
      if (m >= 0)
        ret += m;
    }
    return ret;
  }

  @Override
  public String prefix() {
    return "jdk";
  }
}
