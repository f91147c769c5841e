/*
 * Holds one global flag, off until code sets enabled; isEnabled reads it.
 */
package prirono;

public final class DebugSwitch {
    public static boolean enabled = false;

    static boolean isEnabled() {
        return enabled;
    }
}
