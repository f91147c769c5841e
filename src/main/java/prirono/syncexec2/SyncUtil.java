/*
 * Final class with no members, so it holds no state and no behavior.
 */
package prirono.syncexec2;

public final class SyncUtil {
}
