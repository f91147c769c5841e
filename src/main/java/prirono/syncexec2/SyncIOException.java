/*
 * A distinct IOException subtype with no members of its own, so callers can catch this failure
 * apart from other I/O errors.
 */
package prirono.syncexec2;

import java.io.IOException;

public final class SyncIOException extends IOException {
}
