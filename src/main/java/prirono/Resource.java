/*
 * Declares one method, free(), which takes nothing and returns nothing.
 */
package prirono;

public interface Resource {
    void free();
}
