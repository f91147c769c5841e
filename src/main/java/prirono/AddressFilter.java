/*
 * An AddressMatcher that also judges a pair of InetEndpoints, norm and parent.
 */
package prirono;

public interface AddressFilter extends AddressMatcher
{
    boolean accepts(InetEndpoint norm, InetEndpoint parent);
}
