/*
 * Declares one start method for objects that are started explicitly.
 */
package prirono;

public interface Startable {
   void start ();
}
