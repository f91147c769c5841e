package prirono.syncexec2;

/**
 * Something a handler can be linked to under a name.
 */
public interface Linkable {
}
