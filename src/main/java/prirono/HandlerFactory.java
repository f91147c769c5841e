package prirono;

/**
 *
 * Use for creating instances of {@link LoggableBase}.
 */
public interface HandlerFactory {
  /**
   * Returns a new LoggableBase for the given resolver.
   */
  LoggableBase create(HostResolver2 handler);
}
