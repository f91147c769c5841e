/*
 * Supplies the shared behaviour of the concrete diagnostics bindings: throwables are printed
 * through a PrintWriter onto a text appender, and the sink and buffer factories wrap freshly built
 * socket and connection factories.
 */
package prirono.jvm;

public class DefaultDiagnostics extends DiagnosticsBase {

  @Override
  public final void logThrowable(prirono.util.AbstractTextAppender out, Throwable t) {
    java.io.PrintWriter pw = new java.io.PrintWriter(new prirono.util.CharWriterAdapter(out), false);
    t.printStackTrace(pw);
    pw.flush();
  }

  @Override
  public final prirono.StreamFactory createSink() {
    return new prirono.TcpSocketFactory(new prirono.NioSocketFactory());
  }

  @Override
  public final prirono.ConnectionFactory createBuffer(prirono.util.xml.XmlElement source, int qsize) {
    return new prirono.UdpSocketFactory(new prirono.ConnectionFactory2(source, qsize));
  }
}
