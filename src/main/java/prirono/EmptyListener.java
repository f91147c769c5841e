/*
 * Implements the callback interface and adds no members of its own.
 */
package prirono;

import prirono.util.Callback;

public final class EmptyListener implements Callback {
}
