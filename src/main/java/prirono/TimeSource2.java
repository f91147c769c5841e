/*
 * Combines Operation and Scheduler2 into one type, adding no members.
 */
package prirono;

import prirono.syncexec2.Operation;

public interface TimeSource2 extends Operation, Scheduler2
{
}
