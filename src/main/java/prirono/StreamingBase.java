/*
 * Abstract streaming component bound to a fixed sink address. It exposes a MIME type, a length,
 * response headers and a text description, and its toString uses that description. Public fields
 * hold a content callback, a header buffer and a probe priority.
 */
package prirono;

import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SyncTSComponent;

public abstract
class StreamingBase extends RunnableComponent implements ConnectionEndpoint {
  public abstract
  String getMimeType();

  protected
  StreamingBase(SyncTSComponent runner, HttpAddress hint) {
    super(runner);
    sink = hint;
  }

  public
  Runnable contentCallback;

  public abstract
  long getLength();

  public
  Object[] headerBuffer;

  public final
  HttpAddress sink;

  protected
  HttpResponseHeader headerFields;

  public final HttpResponseHeader getHeaders() {
    return headerFields;
  }

  @Override
  public final String toString() {
    // Subclasses control the text through describe, which receives the "(streaming)" label.
    return describe("(streaming)");
  }

  public abstract
  String describe(String what);

  /**
   * Stays ProbeFilter.DEFAULT until a caller replaces it.
   */
  public
  ProbeFilter priority = ProbeFilter.DEFAULT;

  @Override
  public final
  int readBytes(prirono.util.OctoBuffer dest) {
    // Final, so subclasses customise reading only through readUpTo(), which is always called
    // with 50000.
    return readUpTo(dest, 50000);
  }
}
