/*
 * Static helpers that register one stop reason with each ShutdownRegistry in a collection or
 * array, with SyncStatus.STOP_CALLED as the default reason.
 */
package prirono.syncexec2;

import prirono.collect.util.Collection;
import prirono.collect.util.IIterator;

public final class ChildrenUtil {

  public static void completeAll(Collection children, SyncStatus reason) {
    IIterator iterator = children.iterator();
    while (iterator.hasNext2()) {
      // An element that is not a ShutdownRegistry throws ClassCastException here, leaving earlier
      // children registered and later ones untouched.
      final ShutdownRegistry child = (ShutdownRegistry) iterator.next();
      child.register(reason);
    }
  }

  public static void completeAllDefault(Collection children) {
    completeAll(children, SyncStatus.STOP_CALLED);
  }

  public static void completeArray(Object[] children) {
    completeArrayWith(children, SyncStatus.STOP_CALLED);
  }

  /**
   *
   * @param children    An array of objects that are implicitly of type ShutdownRegistry or they will class cast.
   */
  public static void completeArrayWith(final Object[] children, final SyncStatus reason) {
    for (int i = 0; i < children.length; i++) {
      final ShutdownRegistry child = (ShutdownRegistry) children[i];
      child.register(reason);
    }
  }
}
