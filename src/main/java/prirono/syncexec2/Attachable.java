package prirono.syncexec2;

/**
 * Something an operation can attach to itself, so that it goes down with it.
 */
public interface Attachable {
}
