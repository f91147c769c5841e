/*
 * Declares a single callback that is handed one Resource through release.
 */
package prirono;

public interface Releaser {
    void release(Resource resource);
}
