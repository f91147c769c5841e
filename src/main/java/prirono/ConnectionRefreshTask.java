/*
 * Rebuilds the choose-sequence state when any listener handler now reports a different route from
 * the one stored at the same index, then pushes the new state to the receiver transport. If no
 * route changed, nothing is sent.
 */
package prirono;

public class ConnectionRefreshTask implements Runnable {

    final ChooseSequence state;
    private final ListenerHandler sources[];
    private final ReceiverTransport listener;

    @Override
    public void run() {
        // The clone leaves the stored state untouched, and only changed slots are written into the
        // copy.
        ComponentRoute nts[] = (ComponentRoute[]) state.children.clone();
        boolean changes = false;
        // The handler array must have at least as many entries as state.children, because each
        // index reads both arrays.
        for (int j = 0; j < state.children.length; j++) {
            ComponentRoute nts1 = sources[j].getListener();
            // This is a reference comparison, so an equal but distinct route object still counts
            // as a change.
            if (nts1 != state.children[j]) {
                changes = true;
                nts[j] = nts1;
            }
        }

        if (changes) {
            ChooseSequence connectionState = new ChooseSequence(AddressList.of(nts), nts, state.options, null);
            listener.update(connectionState);
        }
    }

    ConnectionRefreshTask(ChooseSequence ts, ListenerHandler handlers[], ReceiverTransport l) {
        state = ts;
        sources = handlers;
        listener = l;
    }
}
