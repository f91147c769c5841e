package prirono.syncexec2;

import prirono.util.AbstractTextAppender;
import prirono.util.CharArray;
import prirono.util.TextAppender;

/**
 * A status entry describing a labelled value.
 */
public final class ContextEntry extends SyncStatus implements ValueSource, TextAppender {
  /**
   * The label for this entry, possibly null.
   */
  final String label;
  /**
   * The value described by this entry; a Class is shown by its name.
   */
  final Object value2;

  /**
   * Prints "[..]" followed by the resolved status chain.
   */
  @Override
  public String toString() {
    final CharArray text = new CharArray();
    copyTo(text);
    return text.toString();
  }

  @Override
  public void appendTo(final AbstractTextAppender appendable) {
    // Output is ".." then the label, if any, then the value.
    appendable.appendNullable("..");
    if (label != null) {
      appendable.appendNullable(label);
    }
    if (value2 instanceof Class) {
      appendable.appendNullable(((Class) value2).getName());
    } else if (value2 == reason) {
      appendable.appendNullable("(just stop)");
    } else if (value2 == null) {
      appendable.appendNullable("(null)");
    } else {
      appendable.appendObject(value2);
    }
  }

  /** Constructs a new entry */
  ContextEntry(final String label, final Object value2, Object value) {
    super(value, null);
    this.label = label;
    this.value2 = value2;
  }

  @Override
  public Object getValue() {
    return reason;
  }

  @Override
  public AbstractTextAppender copyTo(final AbstractTextAppender object) {
    return object.appendNullable("[..]").appendObject(resolve());
  }

  /**
   * Returns a copy of this entry with another value.
   */
  @Override
  public SyncStatus chain(final Object newValue) {
    // Label and value2 are kept, so the description stays the same along the chain.
    return new ContextEntry(label, value2, newValue);
  }
}
