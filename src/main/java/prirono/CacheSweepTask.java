/*
 * Holds the DirectoryLookup it was built with; the static getOwner returns it.
 */
package prirono;

public class CacheSweepTask {
    final DirectoryLookup owner;

    CacheSweepTask(DirectoryLookup owner) {
        this.owner = owner;
    }

    static DirectoryLookup getOwner(CacheSweepTask task) {
        return task.owner;
    }
}
