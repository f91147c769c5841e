/*
 * Declares a factory with a default NullFactory instance and two creation methods that take the
 * same context, address, options and request header: one returns an AbstractSession transport and
 * the other a StreamingBase stream.
 */
package prirono;

public interface ConnectionFactory5 {
  public ConnectionFactory5 DEFAULT_FACTORY = new NullFactory();

  public AbstractSession createTransport(NetContext      context,
                                         HttpAddress          model,
                                         ConnectionOptions flags,
                                         HttpRequestHeader header);

  public StreamingBase     createStream(NetContext      context,
                                        HttpAddress          model,
                                        ConnectionOptions flags,
                                        HttpRequestHeader header);
}
