package prirono;

/**
 * A dynamic-size byte buffer pool.
 */

public final class BufferPool {
  /** The pool that socket reads share. */
  public static final BufferPool shared = new BufferPool();

  /**
   * All pool state is changed only while holding this lock.
   */
  private final Monitor lock = Monitor.create(this);

  /** the array of buffers to hand out on acquire - grows when the need arises */
  private byte[][] buffers = new byte[1][];

  /** states on whether a buffer is in use or not */
  private boolean[] inUse = new boolean[1];

  /** the size of each buffer in this pool */
  private final int bufferSize;

  /**
   * Create a dynamically sized buffer with a buffer size of 65536
   */
  public BufferPool() {
    // Each buffer is 65536 bytes.
    this(65536);
  }

  /**
   * Create a buffer with the given buffer size
   *
   * @param size
   *          the size in bytes of each buffer in this pool
   */
  public BufferPool(int size) {
    bufferSize = size;
    buffers[0] = new byte[size];
  }

  /**
   * Acquire a byte buffer from this pool.
   *
   * @return a buffer, previously released, or a freshly allocated--this is transparent to clients of this pool
   */
  public byte[] acquire() {
    synchronized (lock) {
      // look for a free buffer
      if (inUse[0]) {
        for (int i = 1; i < buffers.length; i++) {
          if (!inUse[i]) {
            inUse[i] = true;
            // need to allocate the buffer
            if (buffers[i] == null)
              buffers[i] = new byte[bufferSize];
            return buffers[i];
          }
        }
        // couldn't find, need to expand our array
        int mid = buffers.length;
        Logger.logLevel("Expands buffer pool size from " + buffers.length + " to " + buffers.length * 2, 15,
            "BufPool");
        byte[][] newBuf = new byte[buffers.length * 2][];
        boolean[] newInUse = new boolean[inUse.length * 2];
        // copy over the used buffers
        for (int i = 0; i < buffers.length; i++) {
          newBuf[i] = buffers[i];
          newInUse[i] = inUse[i];
        }
        buffers = newBuf;
        inUse = newInUse;
        inUse[mid] = true;
        buffers[mid] = new byte[bufferSize];
        return buffers[mid];
      }
      else {
        inUse[0] = true;
        return buffers[0];
      }
    }
  }

  /**
   * Release a previously acquired byte buffer
   *
   * @param buf
   *          the previous buffer
   */
  public void release(byte[] buf) {
    synchronized (lock) {
      // Buffers are matched by identity. A buffer that did not come from this pool fails the
      // assertion.
      if (buffers[0] == buf)
        inUse[0] = false;
      else {
        for (int i = 1; i < buffers.length; i++) {
          if (buffers[i] == buf) {
            inUse[i] = false;
            return;
          }
        }
        Assert.checkAssertion(false);
      }
    }
  }
}
