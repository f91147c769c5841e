package prirono;

/**
 * Marker interface for {@link ResultHandler}s that configure an operation.
 */
public interface OptionsMarker extends ResultHandler
{
}
