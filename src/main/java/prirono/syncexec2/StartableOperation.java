/*
 * Joins the Startable contract with Operation, declaring start again here.
 */
package prirono.syncexec2;

public interface StartableOperation extends prirono.Startable, Operation {
    @Override
    public void start();
}
