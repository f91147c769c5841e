/*
 * Plain holder pairing a Runnable with a buffered component.
 */
package prirono;

import prirono.syncexec2.BufferedComponent;

public final class TaskHolder {
    Runnable task;
    BufferedComponent handle;
}
