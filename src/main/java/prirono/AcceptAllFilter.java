/*
 * Probe filter that returns the caller's accept flag unchanged and ignores the index and response
 * header.
 */
package prirono;

public class AcceptAllFilter implements ProbeFilter
{

    AcceptAllFilter()
    {
    }

    public boolean accepts(boolean accept,int i,HttpResponseHeader responseHeader)
    {
        return accept;
    }
}
