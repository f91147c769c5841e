package prirono;

/**
 * A sink that does nothing.
 */
public final class NoOpSink implements prirono.util.Sink 
{
}
