/*
 * Interface that joins TimeSource2 and Notifier and adds no members.
 */
package prirono;

import prirono.syncexec2.Notifier;

public interface CompositeListener extends TimeSource2, Notifier {
}
