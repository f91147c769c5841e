package prirono.util.xml;

import prirono.util.SourceLocation2;

/**
 * External id of a DOCTYPE or entity declaration.
 */
public final class DocType  {
  SourceLocation2 baseLocation;
  public String publicId;
  /** System id, used as the file name of an external entity. */
  public String systemId;
}
