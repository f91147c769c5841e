/*
 * Boolean parameter that applies only to UdpAddress config elements, including their subclasses.
 * Any other element, and null, gives false.
 */
package prirono;

public class UdpAddressFilter extends BooleanParam {
    @Override
    public boolean appliesTo(ConfigElement ce) {
        boolean applies;
        if (ce instanceof UdpAddress)
            applies = true;
        else
            applies = false;
        return applies;
    }

    UdpAddressFilter(String s, int i) {
        super(s, i);
    }
}
