/*
 * Declares a single callback that takes no arguments and returns nothing.
 */
package prirono;

public interface Callback2 {
  public void invoke();
}
