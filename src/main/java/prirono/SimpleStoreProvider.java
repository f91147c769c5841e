package prirono;

/**
 * Hands out the same shared instance for every request.
 */

public class SimpleStoreProvider implements HandlerFactory {
  /**
   * One instance per provider, so every create call on the same provider returns the same object.
   */
  final LoggableBase store = new NullTimeSource();

  SimpleStoreProvider() {
  }

  @Override
  public LoggableBase create(final HostResolver2 multicaster) {
    // The argument is ignored.
    return store;
  }
}
