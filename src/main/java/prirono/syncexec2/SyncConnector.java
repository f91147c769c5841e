package prirono.syncexec2;

import prirono.Acceptor;
import prirono.HttpReader;
import prirono.HttpResponseHeader;
import prirono.PacketBase;
import prirono.Stoppable;
import prirono.util.OctoBuffer;
import prirono.util.TaskFactory;

/**
 * Reads an HTTP header from a packet source.
 */
public final class SyncConnector extends RunnableComponent {

  private final PacketBase source;
  private final HttpReader config;
  private final OctoBuffer pending4 = new OctoBuffer();
  private final boolean closeOnDone;
  private final Acceptor listener;
  /**
   * Built once per connector and bound to it; onInit hands it to the source.
   */
  private final Stoppable callback = new HttpReadAction(this);

  static PacketBase getSource(SyncConnector connector) {
    return connector.source;
  }

  /**
   * Convenience constructor setting the header buffer size to 4 MB.
   * <p>
   * @param closeOnDone     if the packet should be closed when it has been consumed.
   */
  public SyncConnector(final PacketBase source, final boolean request, final boolean service, final boolean closeOnDone) {
    // 4096 * 1024 = 4,194,304 bytes, with isExtensionless false and no acceptor.
    this(source, request, service, closeOnDone, 4096 * 1024, false, null);
  }

  @Override
  protected void onInit() {
    // The callback is registered on the source before the source task is added.
    source.installReadHandler(callback);
    addRunnable(TaskFactory.createUnsetReadableTask(source, callback));
  }

  /**
   * @param closeOnDone     if the packet should be closed when it has been consumed.
   * @param expectedHeader  The expected maximum amount of bytes in a header.
   */
  public SyncConnector(final PacketBase source, final boolean request, final boolean service, final boolean closeOnDone, final int expectedHeader, final Acceptor callback) {
    this(source, request, service, closeOnDone, expectedHeader, false, callback);
  }

  public boolean isReady() {
    // True once the reader has a parser; getResult returns that parser.
    return config.hasParser();
  }

  /**
   * @param closeOnDone     if the packet should be closed when it has been consumed.
   * @param expectedHeader  The expected maximum amount of bytes in a header.
   */
  public SyncConnector(final PacketBase source, final boolean request, final boolean service, final boolean closeOnDone, final int expectedHeader, final boolean isExtensionless, final Acceptor callback) {
    // The connector runs on the source's component.
    super(source.getComponent());
    this.source = source;
    config = new HttpReader(request, service, expectedHeader, isExtensionless);
    this.closeOnDone = closeOnDone;
    listener = callback;
    // The source is passed to d when the connector is built, before onInit.
    attachTask(source);
  }

  /**
   * Static accessors let the package helpers reach the private state.
   */
  static boolean isClosingOnDone(SyncConnector connector) {
    return connector.closeOnDone;
  }

  static boolean complete(SyncConnector connector, int code) {
    return connector.shutdownWithCode(code);
  }

  static boolean testFlag(SyncConnector connector, int mask) {
    return connector.shutdownWithCode(mask);
  }

  /**
   * Returns the parsed header.
   */
  public HttpResponseHeader getResult() {
    return config.getParser();
  }

  static OctoBuffer getPending(SyncConnector connector) {
    return connector.pending4;
  }

  static Acceptor getListener(SyncConnector connector) {
    return connector.listener;
  }

  static HttpReader getConfig(SyncConnector connector) {
    return connector.config;
  }
}
