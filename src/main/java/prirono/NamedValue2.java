/*
 * Monitor subclass that pairs a value with a label. toString gives the value, a space, then the
 * label.
 */
package prirono;

public class NamedValue2 extends Monitor {
  private final Object value;
  private final String label;

  NamedValue2(final Object value2, final String label2) {
    this.value = value2;
    this.label = label2;
  }

  @Override
  public String toString() {
    return this.value.toString() + " " + this.label;
  }

}
