/*
 * Creates a CongestionController for each channel request and, when constructor arguments were
 * given, writes them into it before returning it; a null array skips that step.
 */
package prirono;

public class RequestFactory implements ConnectionFactory3 {
  final private Object[] arguments;

  RequestFactory(final Object[] arguments) {
    this.arguments = arguments;
  }

  @Override
  public Channel2 create(final MessageFlags upFlags, final ConnectionConfig options, TimeSource3 time) {
    final CongestionController controller = new CongestionController(upFlags, options, time);
    if (arguments != null) {
      controller.writeValues(arguments);
    }
    return controller;
  }
}
