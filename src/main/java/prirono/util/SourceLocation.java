package prirono.util;

import java.io.File;

public final class SourceLocation {
  /**  The file from which the parsing happens, may be null if it is not a file but the description is human readible */
  public final File file;

  /** The path to the source, not nessesarily the absolute filename */
  public final String path;

  public SourceLocation(File theFile, String aDescription) {
    file = theFile;
    path = aDescription;
  }

  public SourceLocation(String description) {
    this(null, description);
  }

  public SourceLocation(File file) {
    this(file, file.toString());
  }

  protected String atLine(int line) {
    return path + ':' + line;
  }
}
