package prirono;

import prirono.syncexec2.SyncTSComponent;

public final class DeferredCloseTask extends ProxyLookup {
     @Override
     protected void execute() {
          // Cancels the task before closing with 40001.
          this.cancel();
          this.close(40001);
     }

     public DeferredCloseTask(SyncTSComponent component, String name, Runnable task) {
          super(component, name, task);
     }
}
