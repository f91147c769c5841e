package prirono;

import prirono.syncexec2.SyncTSComponent;

public final class DeferredCloseTask extends ProxyLookup {
     @Override
     protected void onStart() {
          // Records that no proxy is configured before closing with 40001.
          this.verifyNoProxyConfigured();
          this.shutdownWithCode(40001);
     }

     public DeferredCloseTask(SyncTSComponent component, String name, Runnable task) {
          super(component, name, task);
     }
}
