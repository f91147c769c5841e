package prirono;

/**
 * A read or write handler of a socket: stop() is called when the socket is ready for it.
 */
public interface Stoppable {
   void stop();
}
