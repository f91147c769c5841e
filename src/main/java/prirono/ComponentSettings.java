package prirono;

/**
 * Settings a FileBackedStore binds a component with; told of the component's timeout.
 */
public interface ComponentSettings extends TimeoutHandler {
}
