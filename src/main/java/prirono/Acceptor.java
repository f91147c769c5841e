/*
 * Callback interface whose one method receives an int of flags.
 */
package prirono;

public
interface Acceptor {

    public void accept(int flags);
}
