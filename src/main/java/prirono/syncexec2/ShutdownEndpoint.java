package prirono.syncexec2;

/** Sum of interfaces
 * 
 */
public interface ShutdownEndpoint extends ShutdownState, ShutdownRegistry{
}
