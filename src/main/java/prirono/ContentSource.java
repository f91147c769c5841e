/*
 * Abstract named source of timed XML nodes that is read from and closed against a directory
 * lookup, and written to.
 */
package prirono;

public abstract class ContentSource {
  ContentSource(String name) {
    this.name = name;
  }

  abstract
  TimedXmlNode read(DirectoryLookup q);

  abstract
  void write(TimedXmlNode element);

  abstract
  void close(DirectoryLookup q);

  public final String name;
}
