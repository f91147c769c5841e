/*
 * Declares an empty interface; implementing it requires no methods.
 */
package prirono;

public interface ResolverListener
{
}
