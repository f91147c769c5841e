/*
 * Exposes a SourceLocation2 through getSource and a text form through describe.
 */
package prirono.util;

public interface NamedSource {

  SourceLocation2 getSource();

  String describe();
}
