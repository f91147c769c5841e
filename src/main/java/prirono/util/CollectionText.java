package prirono.util;

import prirono.collect.util.Collection;

/**
 * Text form of collections for log messages.
 */
public final class CollectionText {

  /** The elements as "[a, b]". */
  public static String describe(Collection items) {
    return CharsetUtil.toText(items);
  }

  private CollectionText() {
  }
}
