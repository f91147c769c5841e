package prirono.util;

/** Marks a component that serves its configuration to others. */
public interface ConfigObserver {
}
