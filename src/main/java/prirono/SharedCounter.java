/*
 * A counter value that can be mirrored into shared TimestampTable slots. Long.MIN_VALUE means
 * undefined: writeTo reports nothing for it, and scheduleAt warns if asked to store it. The
 * options decide whether the counter gets a slot index from the registry's counterSet. With an
 * index, each change is pushed to all listeners until the counter is closed, and register releases
 * the slot.
 */
package prirono;

public final class SharedCounter extends CounterSetter implements Schedulable {
  long          value = Long.MIN_VALUE;
  final int     index;
  TimestampTable[] listeners;

  @Override
  public final void scheduleEvery(long interval) {
    if (value == Long.MIN_VALUE) {
      // An undefined counter first becomes 0, so an interval of 5 yields 5.
      scheduleAt(0);
    }
    scheduleAt(value + interval);
  }

  @Override
  public void scheduleAt(long when) {
    if (when == Long.MIN_VALUE) {
      Assert.logAssertion
      (false,
       "Cannot set counter to value " + when +
       " since that is used for undefined");
    }
    value = when;
    // Listeners are updated only for a counter that has an index and is not yet closed.
    if (index != -1 && !closed) {
      for (int i = 0; i < listeners.length; i++) {
        listeners[i].updateRange(index, when);
      }
    }
  }

  final void writeTo(MessageListener reads) {
    if (value != Long.MIN_VALUE) {
      // The single value fills all three value positions of the buffer.
      reads.onMessage(target,
                          new ReadableBuffer(flags, value, value, value));
    }
  }

  public void flushAll() {
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].setValue(index, value);
    }
  }

  SharedCounter(long          options,
                QualifiedName info,
                RequestTracker sub, long initialValue, Object[] diagnostic) {
    super(options, info, sub, diagnostic);
    this.value = initialValue;
    // option bit 33 keeps the counter local; bit 32 gives it a shared index
    if ((options & 0x200000000L) != 0) {
      this.index = -1;
    } else {
      this.listeners = registry.collectors;
      if ((options & 0x100000000L) != 0) {
        this.index = registry.counterSet.allocate();
        flushAll();
      } else {
        this.index = -1;
      }
    }
  }

  public void register(prirono.syncexec2.SyncStatus data) {
    // The slot is released only when super.close() returns true; a failed release is logged.
    if (super.close()) {
      if (index != -1) {
        if (!registry.counterSet.release(index)) {
          Assert.logAssertion(false, "" + index);
        }
      }
    }
  }

  final void flushTo(TimestampTable t) {
    if (index != -1) {
      t.setValue(index, value);
    }
  }
}
