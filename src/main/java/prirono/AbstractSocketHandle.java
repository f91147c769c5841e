/*
 * Base for a runnable component that keeps two task objects for a socket: a ProxyResetTask built
 * in onInit and a ProxyRetryTask built on demand by ensureHandle once the component is running.
 * The package-level static helpers let other classes read the label, context, configuration and
 * examiner, queue timer entries on the component, and replace either task slot. These fields are
 * private, so they change only through these helpers and the methods shown here.
 */
package prirono;

import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.Attachable;
import prirono.syncexec2.TimerEntry;

public abstract class AbstractSocketHandle extends RunnableComponent {
     private ProxyResetTask readyHandle;
     private ProxyRetryTask pendingHandle;
     private prirono.syncexec2.Operation pendingAdvice;
     private final Object context;
     private final String label;
     private final LongPair2 config;
     private final ProxyExaminer4 scheduler;

     public AbstractSocketHandle(SyncTSComponent component, LongPair2 config, Object context, String label) {
          super(component);
          this.context = context;
          this.label = label;
          this.config = config;
          // Each handle uses the socket system's examiner, from the component's clock timer.
          this.scheduler = component.getClockTimer().getOwnerTable();
     }

     @Override
     protected final void onInit() {
          // The ready task is created at init, before ensureHandle can run, because ensureHandle
          // asserts that it exists.
          this.readyHandle = new ProxyResetTask(this);
     }

     public final LongPair2 getConfig() {
          // Returns the live value: the ready task's proxy when that task exists, else the pending
          // task's connection, else ZERO_PAIR. The config passed to the constructor is returned by
          // configOf instead.
          return this.readyHandle != null ? this.readyHandle.proxy : (this.pendingHandle != null ? this.pendingHandle.connection : LongPair2.ZERO_PAIR);
     }

     static String labelOf(AbstractSocketHandle handle) {
          return handle.label;
     }

     public final void ensureHandle() {
          // Acts only while running and when no retry task exists, so repeated calls create at
          // most one pending task until setPendingHandle clears the slot.
          if (this.isRunning() && this.pendingHandle == null) {
               Assert.checkAssertion(this.readyHandle != null);
               this.pendingHandle = new ProxyRetryTask(this);
          }
     }

     static ProxyResetTask readyHandleOf(AbstractSocketHandle handle) {
          return handle.readyHandle;
     }

     static void setPendingHandle(AbstractSocketHandle handle, ProxyRetryTask pendingHandle) {
          handle.pendingHandle = pendingHandle;
     }

     static void setPendingAdvice(AbstractSocketHandle handle, prirono.syncexec2.Operation advice) {
          handle.pendingAdvice = advice;
     }

     static ProxyRetryTask pendingHandleOf(AbstractSocketHandle handle) {
          return handle.pendingHandle;
     }

     static boolean watchFor(AbstractSocketHandle handle, Attachable target) {
          // Because of the cast, target must be an Operation; any other Attachable fails with a
          // ClassCastException.
          return handle.attachWatcher((prirono.syncexec2.Operation) target);
     }

     static ProxyExaminer4 schedulerOf(AbstractSocketHandle handle) {
          return handle.scheduler;
     }

     static Object contextOf(AbstractSocketHandle handle) {
          return handle.context;
     }

     static boolean enqueueFor(AbstractSocketHandle handle, TimerEntry entry) {
          // Passes on the result of the component's scheduleMT, so false means the entry was not
          // accepted.
          return handle.component.scheduleMT(entry);
     }

     static LongPair2 configOf(AbstractSocketHandle handle) {
          return handle.config;
     }

     static void setReadyHandle(AbstractSocketHandle handle, ProxyResetTask readyHandle) {
          handle.readyHandle = readyHandle;
     }

     protected abstract void onOpen();

     protected abstract void onClose();
}
