package prirono;

import prirono.syncexec2.Status;

/**
 * Completes all pending operations with the given status and then forwards
 * the status and the factory of the selector thread.
 */
public class ComponentStarter implements Runnable {

    final SelectorThread owner;
    private final PendingOperation[] components;
    private final Status executor;


    @Override
    public void run() {
        // Every pending operation is completed with the status before anything is forwarded. Then
        // the status's failure, and last the factory itself, go to the factory.
        for (int i = 0; i < components.length; i++) {
            components[i].complete(executor);
        }

        TcpSelector.abortSelector(SelectorThread.getFactory(this.owner), executor);

        TcpSelector.finishSelector(SelectorThread.getFactory(this.owner), (Object) SelectorThread.getFactory(this.owner));
    }


    ComponentStarter(SelectorThread owner, PendingOperation[] components,
        Status executor) {
        this.owner = owner;
        this.components = components;
        this.executor = executor;
    }
}
