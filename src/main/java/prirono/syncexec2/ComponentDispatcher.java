/*
 * Runnable that wraps the component and callback in a ShutdownEventFromThread and hands it to the
 * event dispatcher, so the event is delivered on whatever thread runs this.
 */
package prirono.syncexec2;

import prirono.Event;

public class ComponentDispatcher implements Runnable {

  private final Event dispatcher;
  private final SyncTSComponent component;
  private final SyncDirectHandler callback;

  ComponentDispatcher(final Event dispatcher, final SyncTSComponent component, final SyncDirectHandler callback) {
    this.dispatcher = dispatcher;
    this.component = component;
    this.callback = callback;
  }

  @Override
  public void run() {
    dispatcher.handle(new ShutdownEventFromThread(component, callback));
  }
}
