package prirono.syncexec2;

/**
 * A reference kept to something registered elsewhere; its holders call nothing on it.
 */
public interface Handle {
}
