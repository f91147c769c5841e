package prirono.util;

import prirono.collect.util.HashObjectSet;

/**
 * Hands out int handles from a universe of handles that grows when needed.<br>
 * When asked for a new handle it starts looking from the position after the last allocated one,
 * and searches upwards in the universe until a handle that is not allocated is found.<br>
 * When the end of the universe has been reached, the universe grows by half if more than two thirds
 * of it is allocated; otherwise the search continues from the beginning of the universe.
 */
public final class HandlePool {
  // Hash set containing the collection of handles allocated in the current universe
  private final HashObjectSet handles = new HashObjectSet();

  private int universeSize = 4;
  // Next handle to be allocated from the universe.
  private int nextHandle = 0;

  /** Allocates a new handle index. */
  public int allocate() {
    for(;;) {
      if (nextHandle == universeSize) {
        if (handles.size()*3/2 > universeSize) {
          universeSize = universeSize*3/2;
        } else {
          nextHandle =0;
        }
      }
      if (!handles.containsKey(nextHandle)) {
        break;
      }
      nextHandle++;
    }
    handles.add(nextHandle);
    return nextHandle++;
  }

  /** Returns a description of the state of the HandlePool. */
  public final String describe() {
    return "Universe:" + universeSize + ". nextHandle:" + nextHandle + ". Handles:" + handles.size();
  }

  /** Returns the currently allocated universe (virtual) size. */
  public final int getUniverseSize() {
    return universeSize;
  }

  /** Frees the handle; false when it was not allocated. */
  public final boolean release(int handle) {
    return handles.remove(handle);
  }

  /** Tells if the specified handle index is allocated in the pool. */
  public final boolean isAllocated(int handle) {
    return handles.containsKey(handle);
  }
}
