/*
 * Asked to launch the client, with a Connector passed along.
 */
package prirono.osa2.listeners;

public interface PrironoLauncher {
    void launchPrironoClient(Connector connector);
}
