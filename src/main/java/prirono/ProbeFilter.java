package prirono;

/**
 * Decides whether a probe's HTTP response counts as accepted.
 */
public interface ProbeFilter
{
    ProbeFilter DEFAULT = new AcceptAllFilter();

    boolean accepts(boolean accept, int code, HttpResponseHeader responseHeader);
}
