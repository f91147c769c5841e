/*
 * An empty interface that declares no constants and no methods.
 */
package prirono;

public interface IpConstants
{
}
